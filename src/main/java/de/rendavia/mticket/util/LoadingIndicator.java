/*
 * Adds a centred ProgressBar to the activity's content view and removes it again. Both calls find
 * the spinner by a fixed view tag, so no reference to it is stored between them.
 */
package de.rendavia.mticket.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** A spinner over the activity's content while work runs. */
public final class LoadingIndicator {

    private static final String TAG = "tickeos_loading_indicator";

    private LoadingIndicator() {
    }

    public static void show(Activity activity) {
        // A null activity makes show return without effect; hide does the same.
        if (activity == null) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The tag lookup keeps repeated show calls from stacking spinners, so one hide always
        // removes the only one.
        if (content.findViewWithTag(TAG) == null) {
            ProgressBar spinner = new ProgressBar(activity);
            spinner.setTag(TAG);
            // The gravity in these FrameLayout parameters is what centres the spinner over the
            // content.
            content.addView(spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    public static void hide(Activity activity) {
        if (activity == null) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        View spinner = content.findViewWithTag(TAG);
        if (spinner != null) {
            content.removeView(spinner);
        }
    }
}
