/*
 * A plain login screen built on BaseLoginFragment, with anonymous purchase turned off and the
 * TConnect option turned on in onCreate. onCreateView swaps the base button area for a single
 * inline login button whose clicks go to this fragment's click handling. After a successful login
 * it returns to the previous screen by popping the back stack, or closes the activity when the
 * stack is empty.
 */
package de.rendavia.mticket.fragment.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.tickeos.mobile.android.R;

public class LoginFragment extends BaseLoginFragment  {

    /**
     * True only between onStart and onStop.
     */
    private boolean started = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBuyAnonEnabled(false);
        setTConnectEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The container is emptied first so it holds only this button; with attachToRoot true,
        // inflate returns the container itself, so findViewById searches inside it.
        mButtonContainer.removeAllViews();
        View view = inflater.inflate(R.layout.tickeos_button_login_inline, mButtonContainer, true);
        mButtonLogin = view.findViewById(R.id.btn_login);
        mButtonLogin.setClickable(true);
        mButtonLogin.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }


    @Override
    public void onStop() {
        // The flag is cleared before super.onStop runs, so it is already false during the base
        // class's stop handling.
        started = false;
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAuthenticationRequired() {
        // No logged-in user is needed to show this screen.
        return false;
    }

    /** In front of a protected screen, with no one logged in, back leaves that screen too. */
    @Override
    public boolean onBackPressed() {
        return getEosFragmentManager().leaveLoginInFront();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setupNavigation() {
        super.setupNavigation();

        getNavigationController().setTitle(getString(R.string.headline_login));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doAnonymousPurchase() {
        // Anonymous purchase is switched off in onCreate, so this path throws if it is ever
        // reached.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLoginSuccessfull(boolean rememberLogin) {
        // An empty back stack leaves nothing to return to, so the activity is finished, but only
        // while this fragment is visible; a hidden fragment does nothing. A non-empty stack is
        // popped back to the screen below.
        if(mActivity.getEosFragmentManager().getBackStackEntryCount() == 0) {
            if(isVisible()) {
                mActivity.finish();
            }
        }
        else {
            mActivity.getEosFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onTConnectAuthorizeSuccessful(final String receivedWebToken) {
        // As root screen there is nothing to pop, so the activity is closed instead.
        mActivity.getEosFragmentManager().popFragment();
    }
}
