package com.samsung.intrafficreply.fragments;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.samsung.intrafficreply.R;

import java.util.Timer;
import java.util.TimerTask;

//the animation will play from start to end, and then instead of moving back to the start for loop
//it will flip horizontally and play the same.
public class AbstractOnboardingLoopFlipped extends AbstractOnboardingPage {
    ImageView animationImage;
    AnimationDrawable animation;
    Timer animationEndTimer;
    final int FRAME_TIME = 80;

    boolean _pageVisible = false;

    public AbstractOnboardingLoopFlipped() {
    }


    @Override
    public void onDetach() {
        StopTimer();
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        StopTimer();
        super.onDestroyView();
    }

    //flip the animation and send it on it's way.
    void PlayAnimationEndFlipped() {
        // Stopping and restarting replays the frames from the start with the image mirrored.
        animation.stop();
        // Negating scaleX switches between the normal and the mirrored image on each pass.
        animationImage.setScaleX(-animationImage.getScaleX());

        animation.start();
        // The timer is restarted for every pass, so the flip repeats as long as the page is
        // visible.
        StartTimer();
    }

    //start the timer.
    void StartTimer() {
        StopTimer();
        animationEndTimer = new Timer();
        animationEndTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The check runs on the UI thread, which alone starts and stops the timer.
                Activity activity = getActivity();
                if (activity != null)
                    activity.runOnUiThread(AbstractOnboardingLoopFlipped.this::OnTimer);
            }
        }, FRAME_TIME, FRAME_TIME);
    }

    //stop the timer and clear it.
    void StopTimer() {
        if (animationEndTimer != null) {
            animationEndTimer.cancel();
            animationEndTimer = null;
        }
    }

    //basically we are checking when the current drawable in animationimage in equal to the last frame.
    void OnTimer() {
        // Identity check against the last frame; the mirror happens only once the end is on
        // screen.
        if (animation.getCurrent() != animation.getFrame(animation.getNumberOfFrames() - 1))
            return;

        StopTimer();

        // If the fragment is detached, the flip is skipped and the animation stays on its last
        // frame.
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                PlayAnimationEndFlipped();
            });
    }

    @Override
    public boolean pageVisible() {
        return _pageVisible;
    }

    @Override
    public void setPageVisible(boolean visible) {
        if (_pageVisible == visible)
            return;
        _pageVisible = visible;
        // Stopping the timer first keeps a pending flip from running after the page is hidden.
        StopTimer();
        if (visible) {
            if (animation != null) {
                animation.stop();
                animation.selectDrawable(0);
            }
            if (getView() == null)
                return;
            animationImage = getView().findViewById(R.id.animation);
            if (animationImage == null)
                return;
            animation = (AnimationDrawable) animationImage.getDrawable();
            if (animation == null)
                return;
            animation.setEnterFadeDuration(0);
            animation.setExitFadeDuration(0);
            // Makes scaleX positive again, so each showing starts unmirrored whatever the last
            // pass left.
            animationImage.setScaleX(Math.abs(animationImage.getScaleX()));

            animation.start();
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
            animation.stop();
            animation.selectDrawable(0);
            // Hiding also makes scaleX positive, so the next showing is not mirrored.
            animationImage.setScaleX(Math.abs(animationImage.getScaleX()));
        }
    }

}
