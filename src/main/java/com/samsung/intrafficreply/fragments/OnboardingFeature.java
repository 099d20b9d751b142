/*
 * Only inflates its layout; AbstractOnboardingLoopEnd plays the intro once and then switches to
 * the looping animation while the page is visible.
 */
package com.samsung.intrafficreply.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.intrafficreply.R;

public class OnboardingFeature extends AbstractOnboardingLoopEnd {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this page
        return inflater.inflate(R.layout.onboarding_feature, container, false);
    }
}
