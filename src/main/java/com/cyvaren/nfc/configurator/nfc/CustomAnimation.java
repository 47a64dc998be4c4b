package com.cyvaren.nfc.configurator.nfc;

import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cyvaren.nfc.configurator.R;

public class CustomAnimation {

    public static void revealInvisibleView(final View myView) {

        // Only acts when the view is not already VISIBLE, so a repeated call does not restart the
        // slide; an INVISIBLE or GONE view is revealed alike.
        if (myView.getVisibility() != View.VISIBLE) {

            // the slide animation is only used from Api 15 on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // prepare the Animation
                Animation slidedown = AnimationUtils.loadAnimation(myView.getContext(),
                        R.anim.slide_down);

                slidedown.setAnimationListener(new Animation.AnimationListener() {

                    // Visibility is set at animation start, not before, so the view appears
                    // together with the first slide frame.
                    public void onAnimationStart(Animation animation) {
                        // set the view to visible
                        myView.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationRepeat(Animation animation) {

                    }

                    public void onAnimationEnd(Animation animation) {

                    }
                });
                // The view must be attached for the animation to run; on API 15 and above
                // visibility changes only through the listener.
                myView.startAnimation(slidedown);

            }
            else {
                // less than Api 15 so make the view visible
                myView.setVisibility(View.VISIBLE);
            }
        }
    }

    public static void hideVisibleView(final View myView) {

        // Skips views already GONE; an INVISIBLE view still runs the slide up before becoming
        // GONE.
        if (myView.getVisibility() != View.GONE) {

            // the slide animation is only used from Api 15 on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // prepare the Animation
                Animation slideup = AnimationUtils.loadAnimation(myView.getContext(), R.anim.slide_up_out);

                slideup.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {

                    }

                    public void onAnimationRepeat(Animation animation) {

                    }

                    // GONE is set only after the slide ends so the view stays visible while it
                    // moves out; if the animation is cancelled before ending, the view may stay
                    // visible.
                    public void onAnimationEnd(Animation animation) {
                        // set the view to GONE
                        myView.setVisibility(View.GONE);
                    }

                });
                myView.startAnimation(slideup);

            }
            else {
                // less than Api 15 so make the view GONE
                myView.setVisibility(View.GONE);
            }
        }
    }
}
