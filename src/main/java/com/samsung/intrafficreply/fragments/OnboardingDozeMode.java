/*
 * Shows an onboarding page with a mirrored looping animation and a call-to-action button that
 * forwards clicks to getClickCTA(). ErrorUtil.batteryError decides the button's state, both at
 * view creation and on every resume. True enables it at full opacity, and false dims it to half
 * and disables it.
 */
package com.samsung.intrafficreply.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.utils.ErrorUtil;

public class OnboardingDozeMode extends AbstractOnboardingLoopFlipped {
    private Button button;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this page
        View view = inflater.inflate(R.layout.onboarding_doze, container, false);
        button = view.findViewById(R.id.button_cta_doze);
        button.setOnClickListener((clickedView) -> {
            if (getClickCTA() != null)
                getClickCTA().onClick(clickedView);
        });
        // Here requireContext() throws if the fragment is detached, whereas onResume checks for a
        // context first.
        boolean batteryError = ErrorUtil.batteryError(requireContext());

        if (!batteryError) {
            button.setAlpha(0.5f);
            button.setEnabled(false);
        }
        return view;
    }

    @Override
    public void onResume() {
        if (getContext() == null)
            return;
        // The guard above returns when there is no context, so requireContext() does not throw
        // here.
        boolean batteryError = ErrorUtil.batteryError(requireContext());

        if (!batteryError) {
            button.setAlpha(0.5f);
            button.setEnabled(false);
        } else {
            button.setAlpha(1.0f);
            button.setEnabled(true);
        }
        super.onResume();
    }
}
