/*
 * Robolectric tests for the season ticket management screen, which lists entries stored under the
 * season_ticket customer storage key and adds or edits them through the product list and
 * StorableProductFragment. save and stored wrap TickeosLibrary's callback-based storage calls and
 * block with await until the callback fires. open waits until the navigation button is enabled,
 * which needs the server's category tree, as the test without a server shows. The same navigation
 * button acts as add on the list and as save on the form.
 */
package de.rendavia.mticket.fragment.seasonticketmanagement;

import static de.rendavia.mticket.peer.storage.CustomerStorageTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Looper;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.DatabaseProviderTest;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.peer.storage.SaveStorageCallback;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.login.LoginRequest;
import de.rendavia.mticket.session.SessionManager;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import ticketshop.TicketShopServer;

@RunWith(RobolectricTestRunner.class)
public class SeasonTicketManagementFragmentTest {
    private TicketShopServer server;
    private ActivityController<TickeosActivity> controller;
    private TickeosActivity activity;

    @Before
    public void start() throws Exception {
        server = TicketShopServer.start();
        controller = Robolectric.buildActivity(TickeosActivity.class).setup();
        activity = controller.get();
        DatabaseProviderTest.open(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private View button() {
        // The navigation button is searched from the window's decor view; tests click it to add on
        // the list and to save on the form.
        return activity.getWindow().getDecorView().findViewById(R.id.tickeos_navigation_button);
    }

    private Fragment top() {
        // The fragment currently in the content container; tests wait on its type to follow
        // navigation.
        return activity.getSupportFragmentManager().findFragmentById(R.id.tickeos_content);
    }

    private Storage stored() throws Exception {
        // The read reports through a callback, so the result is held in an AtomicReference and
        // awaited until it is set.
        AtomicReference<Storage> storage = new AtomicReference<>();
        TickeosLibrary.getFromCustomerStorage(activity, "season_ticket", storage::set);
        await(() -> storage.get() != null);
        return storage.get();
    }

    /** Stores an entry for a season product kept in the product table (not in the tree). */
    private void saveWork() throws Exception {
        // A product row with one required name block; the entry refers to it by identifier, so its
        // edit form shows a single field, against three for the first product from the tree.
        ContentValues product = new ContentValues();
        product.put("product_identifier", "local-season");
        product.put("storable_as_favorite", 1);
        product.put("blocks", "[{\"key\":\"name\",\"label\":\"Name\",\"required\":true}]");
        DatabaseProvider.getInstance(activity).getWritableDatabase().insertOrThrow("product", null, product);
        save("key1", "{\"product\":{\"identifier\":\"local-season\"},\"name\":\"Work\",\"validFrom\":\"2026-01-05\"}");
    }

    private void save(String key, String config) throws Exception {
        AtomicBoolean saved = new AtomicBoolean();
        TickeosLibrary.saveIntoCustomerStorage(activity, "season_ticket", key, config,
                new SaveStorageCallback<StorageItem>() {
                    @Override
                    public void onSaved() {
                        saved.set(true);
                    }

                    @Override
                    public void onRejected(StorageItem item, HttpResponseStatus status, String message) {
                    }
                });
        await(saved::get);
    }

    private void open() throws Exception {
        activity.getEosFragmentManager().addFragment(new SeasonTicketManagementFragment(), "SeasonTicketManagementFragment");
        await(() -> button() != null && button().isEnabled());
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.tickeos_season_ticket_recycler);
    }

    /** Opens the form of the first product of the product list. */
    private void openNewForm() throws Exception {
        button().performClick();
        // Clicking add opens the product list; the test waits until both the fragment and its list
        // view exist.
        await(() -> top() instanceof de.rendavia.mticket.buyticket.productlist.ProductListFragment && activity.findViewById(R.id.tickeos_product_list) != null);
        ListView products = activity.findViewById(R.id.tickeos_product_list);
        // The server offers two products with Season ticket adult first; clicking position 0 opens
        // its form.
        assertEquals(2, products.getCount());
        assertEquals("Season ticket adult", products.getItemAtPosition(0));
        products.performItemClick(null, 0, 0);
        await(() -> top() instanceof StorableProductFragment && activity.findViewById(R.id.tickeos_field_input) != null);
    }

    private void fill(int field, String text) {
        View form = activity.findViewById(R.id.tickeos_product_inflation_area);
        ((EditText) ((ViewGroup) ((ViewGroup) form).getChildAt(field)).findViewById(R.id.tickeos_field_input)).setText(text);
    }

    @Test
    public void listsEntriesAndAddsThroughProductList() throws Exception {
        saveWork();
        open();
        await(() -> list().getChildCount() == 1);
        assertEquals("Work", ((TextView) list().getChildAt(0)).getText().toString());
        openNewForm();
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.tickeos_product_inflation_area)).getChildCount());
    }

    @Test
    public void withoutCategoryTreeTheAddButtonStaysDisabledAndAnEntryOfUnknownProductDoesNotOpen() throws Exception {
        save("key2", "{\"name\":\"Monthly\"}");
        // The server is stopped after the save, so no category tree loads; the entry has no
        // product, so clicking it stays on the list.
        server.stop();
        activity.getEosFragmentManager().addFragment(new SeasonTicketManagementFragment(), "SeasonTicketManagementFragment");
        await(() -> list() != null && list().getChildCount() == 1);
        // The pause gives the button time to become enabled before asserting that it stays
        // disabled.
        Thread.sleep(300);
        assertFalse(button().isEnabled());
        list().getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof SeasonTicketManagementFragment);
        // The server is started again so that stop() in tearDown has a running server to stop.
        server = TicketShopServer.start();
    }

    @Test
    public void newEntryIsSavedOnServerAfter404AndListed() throws Exception {
        // Logging in anna at the server before the session starts lets the new entry be stored
        // under anna on the server.
        new LoginRequest(activity, "anna", "secret1").call();
        SessionManager.startSession(activity, false);
        open();
        openNewForm();
        fill(0, "Commute");
        fill(1, "2026-02-01");
        button().performClick();
        await(() -> top() instanceof SeasonTicketManagementFragment && list() != null && list().getChildCount() == 1);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Commute", ((TextView) list().getChildAt(0)).getText().toString());
        String key = stored().getStorageItems().get(0).getKey();
        // Server storages are nested by user, then storage key, then item key.
        assertTrue(server.storages.get("anna").get("season_ticket").get(key).toString().contains("Commute"));
    }

    @Test
    public void emptyRequiredFieldSavesNothing() throws Exception {
        open();
        openNewForm();
        // Field 0, the required one, is left empty, so saving must fail with a field error and
        // store nothing.
        fill(1, "2026-02-01");
        button().performClick();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof StorableProductFragment);
        assertEquals("This field is required", ((EditText) activity.findViewById(R.id.tickeos_field_input)).getError().toString());
        assertTrue(stored().getStorageItems().isEmpty());
    }

    @Test
    public void editShowsStoredValuesAndDeleteRemovesEntry() throws Exception {
        saveWork();
        open();
        await(() -> list().getChildCount() == 1);
        list().getChildAt(0).performClick();
        await(() -> top() instanceof StorableProductFragment && activity.findViewById(R.id.tickeos_field_input) != null);
        assertEquals("Work", ((EditText) activity.findViewById(R.id.tickeos_field_input)).getText().toString());
        fill(0, "Office");
        // The edited text must survive a stop and restart of the same activity.
        controller.pause().stop().restart().resume();
        assertEquals("Office", ((EditText) activity.findViewById(R.id.tickeos_field_input)).getText().toString());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.tickeos_product_inflation_area)).getChildCount());
        StorableProductFragment form = (StorableProductFragment) top();
        // The options menu is driven directly on a RoboMenu; the delete item must be visible for
        // an existing entry.
        RoboMenu menu = new RoboMenu(activity);
        form.onCreateOptionsMenu(menu, new MenuInflater(activity));
        form.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_delete).isVisible());
        form.onOptionsItemSelected(menu.findItem(R.id.action_delete));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog deletes the entry and returns to the list, which then shows its
        // empty view.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> top() instanceof SeasonTicketManagementFragment && activity.findViewById(R.id.tickeos_season_ticket_empty) != null
                && activity.findViewById(R.id.tickeos_season_ticket_empty).getVisibility() == View.VISIBLE);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(stored().getStorageItems().isEmpty());
    }
}
