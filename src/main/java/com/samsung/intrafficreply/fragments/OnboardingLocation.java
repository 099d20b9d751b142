/*
 * Shows an onboarding page with a mirrored looping animation and a call-to-action button that
 * forwards clicks to getClickCTA(). ErrorUtil.INSTANCE.locationError() decides the button's state
 * at view creation and again on every resume. True enables the button at full opacity, and false
 * dims it to half and disables it.
 */
package com.samsung.intrafficreply.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.utils.ErrorUtil;

public class OnboardingLocation extends AbstractOnboardingLoopFlipped {

    private Button button;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this page
        View view = inflater.inflate(R.layout.onboarding_location, container, false);
        button = view.findViewById(R.id.button_cta_location);
        button.setOnClickListener((clickedView) -> {
            if (getClickCTA() != null)
                getClickCTA().onClick(clickedView);
        });
        boolean locationError = ErrorUtil.INSTANCE.locationError();

        if (!locationError) {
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
        boolean locationError = ErrorUtil.INSTANCE.locationError();

        // Re-checking on resume lets the button follow changes the user made while away from the
        // page.
        if (!locationError) {
            button.setAlpha(0.5f);
            button.setEnabled(false);
        } else {
            button.setAlpha(1.0f);
            button.setEnabled(true);
        }
        super.onResume();
    }
}
