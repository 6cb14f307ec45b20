/*
 * Base of the library's screens, tying each one to its TickeosActivity. onAttach keeps the
 * activity, through which the NavigationController and EosFragmentManager are reached. Every
 * onResume calls the subclass's setupNavigation and then apply(), so each screen rebuilds the bar
 * whenever it comes to the front. Subclasses assign the progress views themselves and may override
 * back handling and the authentication flag.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Base of the screens shown in a TickeosActivity: the progress bar, the navigation (set up each
 * time the screen comes to the front), results for the target screen and back handling.
 */
public abstract class TickeosBaseFragment extends Fragment {

    protected TickeosActivity mActivity;
    protected RelativeLayout mProgressbarHorizontal;
    protected TextView mProgressbarText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Because of the cast, a screen can only be attached to a TickeosActivity; any other host
        // throws ClassCastException.
        mActivity = (TickeosActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupNavigation();
        // apply() comes after setupNavigation, so what the subclass set, or nothing after a
        // clear(), is what appears.
        getNavigationController().apply();
    }

    /** Sets title and action button; run when the screen comes to the front. */
    protected void setupNavigation() {
    }

    public NavigationController getNavigationController() {
        return mActivity.getNavigationController();
    }

    public EosFragmentManager getEosFragmentManager() {
        return mActivity.getEosFragmentManager();
    }

    /** The arguments, created when missing. */
    public Bundle initArguments() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    public boolean isAuthenticationRequired() {
        return false;
    }

    /** Returns true when the screen consumed back. */
    public boolean onBackPressed() {
        return false;
    }

    /** Hands a result to the target screen's onActivityResult. */
    @SuppressWarnings("deprecation")
    protected void deliverResult(int resultCode, Intent data) {
        Fragment target = getTargetFragment();
        if (target != null) {
            // The target's own request code goes with the result, so the target can tell which
            // request it answers; with no target the result is dropped.
            target.onActivityResult(getTargetRequestCode(), resultCode, data);
        }
    }

    public void updateProgressBar(boolean visible, String text) {
        // Both views stay null unless a subclass assigns them, and a null view is skipped, so a
        // screen without a progress bar can call this to no effect.
        if (mProgressbarHorizontal != null) {
            mProgressbarHorizontal.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (mProgressbarText != null) {
            mProgressbarText.setText(text);
        }
    }
}
