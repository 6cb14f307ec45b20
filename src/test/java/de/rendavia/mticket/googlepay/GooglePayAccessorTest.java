/*
 * Runs GooglePayAccessor with the PaymentsClient on the test classpath, which exposes the last
 * payment request as JSON through getLastPaymentDataRequest and here ends the payment with
 * RESULT_ERROR. The test starts a payment from an activity, checks the error result that arrives
 * in its onActivityResult and the accessor's handling of it, then parses the recorded request to
 * confirm how the config and amount are mapped. tearDown calls reset so the instance returned by
 * getInstance does not carry into other tests.
 */
package de.rendavia.mticket.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentsClient;

import de.rendavia.mticket.model.payment.googlepay.GooglePayRequestConfig;

import java.math.BigDecimal;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePayAccessorTest {

    /** Records the payment outcome the Google Pay stand-in hands to the activity. */
    public static class PayActivity extends Activity {
        int requestCode;
        int resultCode;
        Intent data;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    @After
    public void tearDown() {
        GooglePayAccessor.reset();
    }

    /**
     * A complete request config; the card networks are given in lowercase so the test can show the
     * request upper-cases them.
     */
    private static GooglePayRequestConfig config() {
        GooglePayRequestConfig config = new GooglePayRequestConfig();
        config.cardNetworks = Arrays.asList("visa", "mastercard");
        config.gateway = "logpay";
        config.gatewayMerchantId = "gm-7";
        config.currencyCode = "EUR";
        config.merchantId = "m-1";
        config.merchantName = "VGN";
        return config;
    }

    @Test
    public void unpaidStandInIsNotReadyAndGetsTheBuiltRequest() throws Exception {
        PayActivity activity = Robolectric.setupActivity(PayActivity.class);
        GooglePayAccessor accessor = GooglePayAccessor.getInstance(RuntimeEnvironment.getApplication());
        // The idle lets the started payment deliver its result to the activity before the
        // assertions.
        accessor.requestPayment(activity, config(), new BigDecimal("12.5"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(29, activity.requestCode);
        assertFalse(accessor.isReadyToPay());
        assertEquals(AutoResolveHelper.RESULT_ERROR, activity.resultCode);
        // handleActivityResult returns false for the error result and leaves getPaymentData null.
        assertFalse(accessor.handleActivityResult(activity.resultCode, activity.data));
        assertNull(accessor.getPaymentData());

        // The request follows the Google Pay JSON layout: the first allowed payment method holds
        // card networks under parameters and the gateway fields under
        // tokenizationSpecification.parameters.
        JSONObject request = new JSONObject(PaymentsClient.getLastPaymentDataRequest());
        JSONObject method = request.getJSONArray("allowedPaymentMethods").getJSONObject(0);
        assertEquals("[\"VISA\",\"MASTERCARD\"]", method.getJSONObject("parameters").getJSONArray("allowedCardNetworks").toString());
        JSONObject gateway = method.getJSONObject("tokenizationSpecification").getJSONObject("parameters");
        assertEquals("logpay", gateway.getString("gateway"));
        assertEquals("gm-7", gateway.getString("gatewayMerchantId"));
        JSONObject transaction = request.getJSONObject("transactionInfo");
        // The amount 12.5 appears as "12.50", with two decimal places.
        assertEquals("12.50", transaction.getString("totalPrice"));
        assertEquals("EUR", transaction.getString("currencyCode"));
        assertEquals("VGN", request.getJSONObject("merchantInfo").getString("merchantName"));
    }
}
