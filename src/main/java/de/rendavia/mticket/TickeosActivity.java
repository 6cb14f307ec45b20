/*
 * Hosts the library's screens in one activity and owns the objects they share. onCreate registers
 * the activity with AppContextProvider and sets the layout that holds the tickeos_content
 * container. It then builds the NavigationController and the EosFragmentManager, which screens
 * reach through the getters. Activity results and back presses are routed to the screen currently
 * in that container.
 */
package de.rendavia.mticket;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.rendavia.mticket.session.AppContextProvider;
import de.tickeos.mobile.android.R;

/**
 * Hosts the library's screens. A caller starts it and adds the first screen, its root, through
 * getEosFragmentManager(); the action bar is driven by the NavigationController.
 */
public class TickeosActivity extends FragmentActivity {

    private EosFragmentManager eosFragmentManager;
    private NavigationController navigationController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContextProvider.setAppContext(this);
        setContentView(R.layout.tickeos_activity);
        navigationController = new NavigationController(this);
        eosFragmentManager = new EosFragmentManager(this);
    }

    public EosFragmentManager getEosFragmentManager() {
        return eosFragmentManager;
    }

    public NavigationController getNavigationController() {
        return navigationController;
    }

    /**
     * A result sent to the activity itself (Google Pay's payment step) goes on to the top screen;
     * codes from 0x10000 up are the result registry's, which delivers them itself.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.tickeos_content);
        // The mask passes on only codes that fit in 16 bits: 42 goes to the screen, while 0x10005
        // (0x10005 & 0xffff0000 = 0x10000) and any negative code are left to the registry.
        if (top != null && (requestCode & 0xffff0000) == 0) {
            top.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The top screen may consume back first; else its back-stack entry is popped or the activity closes. */
    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.tickeos_content);
        // A screen that returns true from onBackPressed keeps itself and the bar as they are.
        if (top instanceof TickeosBaseFragment && ((TickeosBaseFragment) top).onBackPressed()) {
            return;
        }
        // The bar is cleared before the pop, so the screen that comes back shows nothing stale
        // until its onResume sets and applies its own navigation.
        navigationController.clear();
        super.onBackPressed();
    }
}
