/*
 * Holds the title and the one action button for the activity's action bar and puts them on screen.
 * The setters only store values, and apply() copies them to the activity title and the button. The
 * button is created once and set as the bar's custom view, so every screen shares it and each
 * screen only changes its text, listener and enabled state.
 */
package de.rendavia.mticket;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import de.tickeos.mobile.android.R;

/**
 * The action bar of a TickeosActivity: a title and one action button (view id
 * tickeos_navigation_button). Screens set them; apply() shows them.
 */
public final class NavigationController {

    private final Activity activity;
    private final Button actionButton;
    private CharSequence title;
    private String actionText;
    private View.OnClickListener actionListener;
    /**
     * Starts true and returns to true on clear(), so a new screen's button is enabled unless the
     * screen says otherwise.
     */
    private boolean actionEnabled = true;

    NavigationController(Activity activity) {
        this.activity = activity;
        this.actionButton = new Button(activity);
        this.actionButton.setId(R.id.tickeos_navigation_button);
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setCustomView(actionButton, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        }
    }

    public void setTitle(int resId) {
        this.title = activity.getText(resId);
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setActionButton(String text, View.OnClickListener listener) {
        this.actionText = text;
        this.actionListener = listener;
    }

    public void setActionButtonEnabled(boolean enabled) {
        this.actionEnabled = enabled;
        // Unlike the other setters, this one also changes the button at once, so a shown screen
        // can toggle it without another apply().
        actionButton.setEnabled(enabled);
    }

    /** Forgets title and action button; apply() then shows an empty bar. */
    public void clear() {
        title = null;
        actionText = null;
        actionListener = null;
        actionEnabled = true;
    }

    public void apply() {
        // A null title becomes the empty title, so a screen that sets none does not keep the
        // previous screen's title.
        activity.setTitle(title != null ? title : "");
        actionButton.setText(actionText);
        actionButton.setOnClickListener(actionListener);
        actionButton.setEnabled(actionEnabled);
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            // The custom view is shown only while there is button text, so after clear() apply()
            // hides the button.
            bar.setDisplayShowCustomEnabled(actionText != null);
        }
    }
}
