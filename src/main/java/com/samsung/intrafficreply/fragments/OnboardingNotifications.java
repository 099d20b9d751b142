/*
 * Shows an onboarding page that plays an intro and then a looping animation, with a call-to-action
 * button that forwards clicks to getClickCTA(). ErrorUtil.INSTANCE.notificationsError() decides
 * the button's state at view creation and on each resume. True enables the button at full opacity,
 * and false dims it to half and disables it.
 */
package com.samsung.intrafficreply.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.utils.ErrorUtil;

public class OnboardingNotifications extends AbstractOnboardingLoopEnd {

    private Button button;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this page
        View view = inflater.inflate(R.layout.onboarding_notifications, container, false);
        button = view.findViewById(R.id.button_cta_notifcations);
        button.setOnClickListener((clickedView) -> {
            if (getClickCTA() != null)
                getClickCTA().onClick(clickedView);
        });
        boolean notificationsError = ErrorUtil.INSTANCE.notificationsError();

        if (!notificationsError) {
            button.setAlpha(0.5f);
            button.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onResume() {
        // The button lives in this view, so having a view means the button field has already been
        // set.
        if (getView() == null)
            return;
        boolean notificationsError = ErrorUtil.INSTANCE.notificationsError();

        if (!notificationsError) {
            button.setAlpha(0.5f);
            button.setEnabled(false);
        } else {
            button.setAlpha(1.0f);
            button.setEnabled(true);
        }
        super.onResume();
    }

}
