/*
 * Keeps a TickeosActivity's screens in its tickeos_content container, with back-stack entries
 * named like their tags so one string serves for finding a fragment and for popping to it. Every
 * change to the stack first clears the activity's navigation controller. A screen requiring login
 * added while logged out gets the login pushed above it, which leaveLoginInFront later undoes.
 */
package de.rendavia.mticket;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.session.SessionManager;
import de.tickeos.mobile.android.R;

/**
 * The screen stack of a TickeosActivity. The first screen added is the root and has no back-stack
 * entry; every later one is an entry named by its tag.
 */
public final class EosFragmentManager {

    private final TickeosActivity activity;
    private final FragmentManager fragmentManager;
    private String rootTag;

    EosFragmentManager(TickeosActivity activity) {
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
        // A fragment already in the container becomes the root; otherwise the first addFragment
        // sets it.
        Fragment root = fragmentManager.findFragmentById(R.id.tickeos_content);
        this.rootTag = root == null ? null : root.getTag();
    }

    /**
     * Shows the fragment on top. A screen that requires authentication, added while no one is
     * logged in, gets the login screen in front of it.
     */
    public void addFragment(Fragment fragment, String tag) {
        activity.getNavigationController().clear();
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .replace(R.id.tickeos_content, fragment, tag);
        if (rootTag == null) {
            rootTag = tag;
        } else {
            transaction.addToBackStack(tag);
        }
        // commit is asynchronous, so the new screen's views exist only after the main looper runs
        // the transaction.
        transaction.commit();
        if (fragment instanceof TickeosBaseFragment && ((TickeosBaseFragment) fragment).isAuthenticationRequired()
                && !SessionManager.isLoggedIn(activity)) {
            addFragment(new LoginFragment(), "LoginFragment");
        }
    }

    /** Removes the top screen; the root closes the activity. */
    public void popFragment() {
        if (getBackStackEntryCount() == 0) {
            activity.finish();
        } else {
            popBackStack();
        }
    }

    /**
     * Back on the login screen put in front of a screen that requires authentication, while no one
     * is logged in, leaves that screen too; when it was the root, the activity closes. False when
     * the login is not in front of such a screen.
     */
    public boolean leaveLoginInFront() {
        int count = getBackStackEntryCount();
        if (count == 0 || SessionManager.isLoggedIn(activity)) {
            return false;
        }
        // The top entry is taken to be the login; the screen below it is the root when there is
        // one entry, else the entry second from the top.
        Fragment below = findFragmentByTag(count == 1 ? rootTag : fragmentManager.getBackStackEntryAt(count - 2).getName());
        if (!(below instanceof TickeosBaseFragment) || !((TickeosBaseFragment) below).isAuthenticationRequired()) {
            return false;
        }
        if (count == 1) {
            activity.finish();
        } else {
            activity.getNavigationController().clear();
            // Root A with entries B and LoginFragment gives count 2 and B below; if B needs login,
            // popping entry 0 inclusive removes B and the login and shows A.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(count - 2).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        return true;
    }

    public void popBackStack() {
        activity.getNavigationController().clear();
        fragmentManager.popBackStack();
    }

    /** Pops until the screen with this tag is on top. */
    public void popBackStackTo(String tag) {
        // Searches from the oldest entry; popping by name with flag 0 keeps the named entry on
        // top. A tag matching only the root clears the stack, and an unknown tag changes nothing.
        for (int i = 0; i < getBackStackEntryCount(); i++) {
            if (tag.equals(fragmentManager.getBackStackEntryAt(i).getName())) {
                activity.getNavigationController().clear();
                fragmentManager.popBackStack(tag, 0);
                return;
            }
        }
        if (tag.equals(rootTag)) {
            clearBackStack();
        }
    }

    /** Pops back to the root screen. */
    public void clearBackStack() {
        // Popping entry 0 inclusive removes every entry; with none, nothing happens and the
        // navigation controller is left alone.
        if (getBackStackEntryCount() > 0) {
            activity.getNavigationController().clear();
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public int getBackStackEntryCount() {
        return fragmentManager.getBackStackEntryCount();
    }

    public Fragment findFragmentByTag(String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }
}
