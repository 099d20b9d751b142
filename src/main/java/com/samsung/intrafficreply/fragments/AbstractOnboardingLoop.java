/*
 * Plays the page's frame animation while the page is visible, and stops and rewinds it when the
 * page is hidden. Each change of visibility looks up the animation drawable again from the
 * R.id.animation image in the page's view.
 */
package com.samsung.intrafficreply.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.samsung.intrafficreply.R;

public class AbstractOnboardingLoop extends AbstractOnboardingPage {
    ImageView animationImage;
    AnimationDrawable animation;

    private boolean pageVisible = false;

    public AbstractOnboardingLoop() {

    }

    @Override
    public boolean pageVisible() {
        return pageVisible;
    }

    @Override
    public void setPageVisible(boolean visible) {
        // Repeated calls with the same state are ignored, so an animation that is already running
        // is not restarted.
        if (pageVisible == visible)
            return;
        pageVisible = visible;
        if (pageVisible) {
            // Rewinds any drawable left over from an earlier showing before the drawable is looked
            // up again.
            if (animation != null) {
                animation.stop();
                animation.selectDrawable(0);
            }
            // Without a view, only the flag changes, so nothing plays until visibility goes false
            // and then true again.
            if (getView() == null)
                return;
            animationImage = getView().findViewById(R.id.animation);
            if (animationImage == null)
                return;
            // The image must hold an AnimationDrawable, or this cast throws.
            animation = (AnimationDrawable) animationImage.getDrawable();
            if (animation == null)
                return;
            // Zero fade durations make frames switch instantly instead of cross-fading.
            animation.setEnterFadeDuration(0);
            animation.setExitFadeDuration(0);
            animation.start();
        } else {
            // If the page was never shown with an animation, there is nothing to stop.
            if (animation == null)
                return;
            if (getView() == null)
                return;
            animationImage = getView().findViewById(R.id.animation);
            if (animationImage == null)
                return;
            animation = (AnimationDrawable) animationImage.getDrawable();
            if (animation == null)
                return;
            animation.stop();
            // Rewinding to frame 0 means the next showing starts from the first frame.
            animation.selectDrawable(0);
        }
    }
}
