/*
 * Converts dp to pixels, turns base64 image text into a drawable and opens the soft keyboard. None
 * of these helpers keeps state.
 */
package de.rendavia.mticket.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, not an activity's, and rounds. For example, 10 dp at
        // density 2.75 gives 27.5, rounded to 28 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Returns the template image, carried as a base64 encoded image, as a drawable; null if it
     * cannot be decoded.
     */
    public static Drawable getDrawable(Context context, String image) {
        if (image == null) {
            return null;
        }
        byte[] bytes = Base64.decode(image, Base64.DEFAULT);
        // decodeByteArray returns null for bytes that are not a supported image, and that null
        // becomes the method's null result.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Focuses the view and opens the soft keyboard for it. */
    public static void showKeyboard(View view) {
        // The view is focused first so the input method has a focused target to attach the
        // keyboard to.
        view.requestFocus();
        InputMethodManager imm = view.getContext().getSystemService(InputMethodManager.class);
        // SHOW_IMPLICIT marks the request as not explicitly made by the user, so the system may
        // decline or later close the keyboard on its own.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
