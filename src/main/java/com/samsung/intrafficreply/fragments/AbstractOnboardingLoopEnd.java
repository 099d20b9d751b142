/*
 * On show, setPageVisible fetches both drawables, makes the intro image visible, starts the intro
 * and starts a fixed-rate timer. Every FRAME_TIME ms the timer's thread posts OnTimer to the UI
 * thread. Once OnTimer sees the intro on its last frame, it cancels the timer and hands off to
 * PlayAnimationEndLoop. Hiding the page, detaching it or destroying its view cancels the timer,
 * and hiding also rewinds both animations and restores the intro image.
 */
package com.samsung.intrafficreply.fragments;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.samsung.intrafficreply.R;

import java.util.Timer;
import java.util.TimerTask;

//plays the intro animation once; when it reaches its last frame,
//it is hidden and a separate looping animation is shown and started instead.
public class AbstractOnboardingLoopEnd extends AbstractOnboardingPage {
    private static final String TAG = AbstractOnboardingLoopEnd.class.getSimpleName();

    AnimationDrawable animation;
    ImageView animationImage;
    ImageView animationImageLoop;
    AnimationDrawable animationLoop;
    /**
     * Every FRAME_TIME ms, on a background thread, has the UI thread check for the intro reaching
     * its last frame.
     */
    Timer animationEndTimer;

    /**
     * 80 ms is both the first delay and the period, so the last frame is noticed roughly one
     * period after it appears.
     */
    final int FRAME_TIME = 80;

    boolean _pageVisible = false;

    public AbstractOnboardingLoopEnd() {
    }

    @Override
    public void onDetach() {
        // Cancel the timer so its thread stops ticking once the page leaves its activity.
        StopTimer();
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // The views holding the animations are going away, so no more frame checks are wanted.
        StopTimer();
        super.onDestroyView();
    }

    //play the loop and change animation state to loop
    void PlayAnimationEndLoop() {
        // Relies on all four fields being set, which setPageVisible ensures before it calls
        // StartTimer.
        animationImageLoop.setVisibility(View.VISIBLE);
        animationImage.setVisibility(View.GONE);
        animationLoop.start();
    }

    //start the timer.
    void StartTimer() {
        // Cancelling first means repeated starts through this method never leave two timers
        // running.
        StopTimer();
        animationEndTimer = new Timer();
        animationEndTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The check runs on the UI thread, which alone starts and stops the timer.
                Activity activity = getActivity();
                if (activity != null)
                    activity.runOnUiThread(AbstractOnboardingLoopEnd.this::OnTimer);
            }
        }, FRAME_TIME, FRAME_TIME);
    }

    //stop the timer and clear it.
    void StopTimer() {
        if (animationEndTimer != null) {
            animationEndTimer.cancel();
            // Null marks that no timer exists, and both this check and StartTimer rely on that.
            animationEndTimer = null;
        }
    }

    //basically we are checking when the current drawable in animationimage in equal to the last frame.
    void OnTimer() {
        // Frames are compared by reference against the last index, so with 20 frames this waits
        // until frame 19 is the current drawable.
        if (animation.getCurrent() != animation.getFrame(animation.getNumberOfFrames() - 1))
            return;

        // Stopping first ensures the swap to the loop happens only once.
        StopTimer();

        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                PlayAnimationEndLoop();
            });
    }

    @Override
    public boolean pageVisible() {
        return _pageVisible;
    }

    @Override
    public void setPageVisible(boolean visible) {
        // The same state twice is ignored, so the intro is not restarted by each call.
        if (_pageVisible == visible)
            return;
        _pageVisible = visible;
        // Any pending end check is cancelled, whichever way visibility changes.
        StopTimer();
        if (visible) {
            if (animation != null && animationLoop != null) {
                animation.stop();
                animationLoop.stop();
                animation.selectDrawable(0);
                animationLoop.selectDrawable(0);
            }
            // Without a view, only the flag changes, so nothing plays until visibility goes false
            // and then true again with a view present.
            if (getView() == null)
                return;
            animationImage = getView().findViewById(R.id.animation);
            if (animationImage == null)
                return;

            animation = (AnimationDrawable) animationImage.getDrawable();
            if (animation == null)
                return;

            animationImageLoop = getView().findViewById(R.id.animation_loop);
            if (animationImageLoop == null)
                return;

            animationLoop = (AnimationDrawable) animationImageLoop.getDrawable();
            if (animationLoop == null)
                return;

            animation.setEnterFadeDuration(0);
            animation.setExitFadeDuration(0);

            animationLoop.setEnterFadeDuration(0);
            animationLoop.setExitFadeDuration(0);

            // A previous showing may have left the loop image visible, so the intro state is
            // restored here.
            animationImage.setVisibility(View.VISIBLE);
            animationImageLoop.setVisibility(View.GONE);

            animation.start();
            // The timer starts only after every lookup has succeeded, so OnTimer never sees a null
            // animation.
            StartTimer();

        } else {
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

            animationImageLoop = getView().findViewById(R.id.animation_loop);
            if (animationImageLoop == null)
                return;

            animationLoop = (AnimationDrawable) animationImageLoop.getDrawable();
            if (animationLoop == null)
                return;

            // Restoring the intro image keeps the hidden page ready to play from the start on its
            // next showing.
            animationImage.setVisibility(View.VISIBLE);
            animationImageLoop.setVisibility(View.GONE);

            animation.stop();
            animationLoop.stop();
            animation.selectDrawable(0);
            animationLoop.selectDrawable(0);
        }
    }
}
