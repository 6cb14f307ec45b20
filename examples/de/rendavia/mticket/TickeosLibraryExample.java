package de.rendavia.mticket;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.peer.storage.SaveStorageCallback;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.session.SessionManager;
import de.tickeos.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import ticketshop.TicketShopServer;

/**
 * Example of the ticket-shop library (README: "Start commands"): starts the ticket-shop stand-in,
 * opens a TickeosActivity with the login screen, saves target/tickeos-login.png, logs in with an
 * account of stubs/ticketshop/accounts.json, saves into the customer storage and prints what
 * happens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TickeosLibraryExample {

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static Object next(AtomicReference<Object> result) throws InterruptedException {
        await(() -> result.get() != null);
        return result.getAndSet(null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        TicketShopServer server = TicketShopServer.start();
        try {
            TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
            activity.getEosFragmentManager().addFragment(new LoginFragment(), "LoginFragment");
            await(() -> activity.findViewById(R.id.btn_login) != null);
            System.out.println("Screen: " + activity.getTitle() + ", button: "
                    + ((android.widget.Button) activity.findViewById(R.id.btn_login)).getText());
            ((EditText) activity.findViewById(R.id.et_username)).setText("anna");
            ((EditText) activity.findViewById(R.id.et_password)).setText("secret1");

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/tickeos-login.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/tickeos-login.png (" + screen.getWidth() + "x" + screen.getHeight() + ")");

            activity.findViewById(R.id.btn_login).performClick();
            await(activity::isFinishing);
            System.out.println("Logged in as " + SessionManager.getUsername(activity)
                    + "; login screen closed the activity: " + activity.isFinishing());

            AtomicReference<Object> result = new AtomicReference<>();
            SaveStorageCallback report = new SaveStorageCallback() {
                @Override
                public void onSaved() {
                    result.set("saved");
                }

                @Override
                public void onRejected(Object data, HttpResponseStatus status, String message) {
                    result.set("rejected, " + status);
                }
            };
            TickeosLibrary.saveIntoCustomerStorage(activity, "season_ticket", "monthly", "{\"zone\":\"A\"}", report);
            System.out.println("Save one item into season_ticket: " + next(result));
            TickeosLibrary.saveIntoCustomerStorage(activity, "season_ticket", Map.of("monthly", "{\"zone\":\"A\"}"), report);
            System.out.println("Save season_ticket as a map: " + next(result));
            TickeosLibrary.getFromCustomerStorage(activity, "season_ticket", storage -> result.set(storage.getStorageItems().size()));
            System.out.println("Items stored locally: " + next(result) + "; on the server: " + server.storages.get("anna"));
        } finally {
            server.stop();
        }
    }
}
