/*
 * Shows an onboarding page that plays the base class's animation and has a call-to-action button.
 * The button is enabled at full opacity only while ErrorUtil.INSTANCE.applicationsError() returns
 * true. Otherwise it is dimmed to half opacity and disabled. The check runs when the view is
 * created and again on each resume.
 */
package com.samsung.intrafficreply.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.utils.ErrorUtil;

public class OnboardingApplications extends AbstractOnboardingLoop {
    private Button button;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this page
        View view = inflater.inflate(R.layout.onboarding_applications, container, false);
        button = view.findViewById(R.id.button_cta_applications);
        button.setOnClickListener((clickedView) -> {
            // When getClickCTA() returns null, a click does nothing.
            if (getClickCTA() != null)
                getClickCTA().onClick(clickedView);
        });
        boolean applicationsError = ErrorUtil.INSTANCE.applicationsError();

        if (!applicationsError) {
            button.setAlpha(0.5f);
            button.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onResume() {
        // With no attached context, the refresh is skipped.
        if (getContext() == null)
            return;
        boolean applicationsError = ErrorUtil.INSTANCE.applicationsError();

        // Re-checking on resume lets the button follow changes the user made while away from the
        // page.
        if (!applicationsError) {
            button.setAlpha(0.5f);
            button.setEnabled(false);
        } else {
            button.setAlpha(1.0f);
            button.setEnabled(true);
        }
        super.onResume();
    }
}
