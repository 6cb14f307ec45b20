/*
 * Tests the customer storage calls of TickeosLibrary against the local ticket shop server. Logged
 * out, saves, reads and deletes stay in the local database; logged in, they also go to the server,
 * whose per-user storages the tests read through server.storages. Callbacks arrive asynchronously,
 * so each helper stores the outcome in an AtomicReference and await polls it while draining the
 * main looper. Each test starts with a fresh server and an empty local storage table; await and
 * login are also used by other test classes.
 */
package de.rendavia.mticket.peer.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;

import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.model.storage.StorageValidatorException;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestCallback;
import de.rendavia.mticket.request.login.LoginRequest;
import de.rendavia.mticket.session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import ticketshop.TicketShopServer;

@RunWith(RobolectricTestRunner.class)
public class CustomerStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private TicketShopServer server;

    @Before
    public void startServer() throws Exception {
        server = TicketShopServer.start();
        new StorageDao(DatabaseProvider.getInstance(context)).deleteAll();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Idles the main looper and sleeps 10 ms up to 1000 times, about ten seconds plus idle time,
     * leaving early once condition holds; it then asserts condition and fails with "timed out". An
     * interrupt becomes an AssertionError.
     */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Waits until result is non-null, so a callback that stores null would time out.
     */
    static <T> T await(AtomicReference<T> result) {
        await(() -> result.get() != null);
        return result.get();
    }

    /** Runs the login request as a login screen does: null on success, else the status. */
    static HttpResponseStatus login(Context context, String user, String password) {
        AtomicReference<Object> done = new AtomicReference<>();
        // Failures reach the setter given to the constructor and are expected as a status, while
        // onSuccess starts the session and stores "ok"; any result that is not a status therefore
        // means success.
        new RequestCallback<Void>(done::set) {
            @Override
            protected void onSuccess(Void data) {
                SessionManager.startSession(context, false);
                done.set("ok");
            }
        }.execute(new LoginRequest(context, user, password));
        Object result = await(done);
        return result instanceof HttpResponseStatus ? (HttpResponseStatus) result : null;
    }

    @SuppressWarnings("rawtypes")
    private static SaveStorageCallback into(AtomicReference<Object> result) {
        return new SaveStorageCallback() {
            @Override
            public void onSaved() {
                result.set("saved");
            }

            @Override
            public void onRejected(Object data, HttpResponseStatus status, String message) {
                result.set(status != null ? status : message);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private Object save(String key, String value) throws StorageValidatorException {
        AtomicReference<Object> result = new AtomicReference<>();
        TickeosLibrary.saveIntoCustomerStorage(context, "season_ticket", key, value, into(result));
        return await(result);
    }

    /**
     * Returns the count onDeleted reports.
     */
    private int delete(String key) {
        AtomicReference<Object> result = new AtomicReference<>();
        TickeosLibrary.deleteFromCustomerStorage(context, "season_ticket", key, new DeleteStorageCallback() {
            @Override
            public void onDeleted(int deleted) {
                result.set(deleted);
            }

            @Override
            public void onError(HttpResponseStatus status) {
                result.set(status);
            }
        });
        return (Integer) await(result);
    }

    /**
     * Gives the items as key=value pairs separated by spaces, in the order getStorageItems returns
     * them.
     */
    private String read(String storage) {
        AtomicReference<Storage> result = new AtomicReference<>();
        TickeosLibrary.getFromCustomerStorage(context, storage, result::set);
        StringBuilder items = new StringBuilder();
        for (StorageItem item : await(result).getStorageItems()) {
            items.append(item.getKey()).append('=').append(item.getValue()).append(' ');
        }
        return items.toString().trim();
    }

    /**
     * The test user's items in that storage on the server, by key; null when the server has no
     * such storage for the user.
     */
    private Map<String, JsonObject> onServer(String storage) {
        return server.storages.getOrDefault("anna", Map.of()).get(storage);
    }

    @Test
    public void loggedOutSavesReadsAndDeletesLocallyAndRefusesBadInput() throws Exception {
        assertEquals("saved", save("abc", "one"));
        assertEquals("saved", save("def", "two"));
        assertEquals("abc=one def=two", read("season_ticket"));
        assertEquals(1, delete("abc"));
        assertEquals("def=two", read("season_ticket"));
        // Logged out, nothing reached the server.
        assertTrue(server.storages.isEmpty());

        AtomicReference<Object> unused = new AtomicReference<>();
        // A bad storage name, key or value is refused by throwing, not through the callback.
        assertThrows(StorageValidatorException.class, () -> TickeosLibrary.saveIntoCustomerStorage(context, "Season1", "abc", "x", into(unused)));
        assertThrows(StorageValidatorException.class, () -> save("-ab", "x"));
        assertThrows(StorageValidatorException.class, () -> save("abc", "x".repeat(1025)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loggedInMirrorsSavesAndDeletesToTheServer() throws Exception {
        assertNull(login(context, "anna", "secret1"));
        assertTrue(SessionManager.isLoggedIn(context));

        // Logged in, a single-key save into a storage the server lacks comes back as 404 through
        // onRejected; the map form then succeeds and the server holds the storage.
        assertEquals(404, ((HttpResponseStatus) save("abc", "one")).getStatusCode());
        AtomicReference<Object> result = new AtomicReference<>();
        TickeosLibrary.saveIntoCustomerStorage(context, "season_ticket", Map.of("abc", "one"), into(result));
        assertEquals("saved", await(result));
        assertEquals("one", onServer("season_ticket").get("abc").get("value").getAsString());

        assertEquals("saved", save("def", "two"));
        assertEquals("two", onServer("season_ticket").get("def").get("value").getAsString());
        // A delete while logged in removes the key on the server as well.
        assertEquals(1, delete("abc"));
        assertFalse(onServer("season_ticket").containsKey("abc"));
        assertEquals("def=two", read("season_ticket"));
    }

    @Test
    public void syncBringsServerStoragesHomeAndPutsLocalOnesBack() throws Exception {
        // Saved while logged out, so season_ticket exists only locally; the server holds only
        // favourites for the user.
        assertEquals("saved", save("local", "mine"));
        JsonObject item = new JsonObject();
        item.addProperty("key", "home");
        item.addProperty("value", "remote");
        item.addProperty("updated_at", "2026-01-01T00:00:00Z");
        server.storages.put("anna", new java.util.HashMap<>(Map.of("favourites", new java.util.HashMap<>(Map.of("home", item)))));
        assertNull(login(context, "anna", "secret1"));

        // The sync uploads the local season_ticket storage and copies the server's favourites
        // down; await covers the upload finishing asynchronously.
        new StorageRepository().syncStorages(context);

        await(() -> onServer("season_ticket") != null);
        assertEquals("mine", onServer("season_ticket").get("local").get("value").getAsString());
        assertEquals("home=remote", read("favourites"));
    }

    @Test
    public void wrongPasswordFailsWith401AndStartsNoSession() {
        // login hands back the server's 401 status, and no session is started.
        assertEquals(401, login(context, "anna", "wrong").getStatusCode());
        assertFalse(SessionManager.isLoggedIn(context));
    }
}
