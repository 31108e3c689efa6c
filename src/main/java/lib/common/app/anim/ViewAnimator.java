package lib.common.app.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Animation;

public class ViewAnimator {

    /**
     * Shows the view and plays a bounce: it grows from nothing and springs around its full size,
     * swinging by the amplitude and as often as the frequency says.
     */
    public static void bounce(Context context, View view, final double amplitude, final double frequency) {
        view.setVisibility(View.VISIBLE);
        ScaleAnimation animation = new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(context.getResources().getInteger(android.R.integer.config_longAnimTime) * 2L);
        animation.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                return (float) (-Math.pow(Math.E, -t / amplitude) * Math.cos(frequency * t) + 1);
            }
        });
        view.startAnimation(animation);
    }
}
