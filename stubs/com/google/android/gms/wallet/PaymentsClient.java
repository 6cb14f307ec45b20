// Stand-in for Google Pay's client (a billing service; its library is not served here).
// It answers unpaid: not ready to pay, and every payment request fails, unless a test's own
// call makes it ready with setReadyToPay(true). Then a payment request for a total succeeds with
// payment data holding a gateway token issued for that request.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentsClient {
    private static boolean readyToPay;
    private static String lastPaymentDataRequest;

    private final int environment;

    PaymentsClient(int environment) {
        this.environment = environment;
    }

    /** Only a test calls this. */
    public static void setReadyToPay(boolean ready) {
        readyToPay = ready;
    }

    /** The JSON of the last payment request, as the caller built it. */
    public static String getLastPaymentDataRequest() {
        return lastPaymentDataRequest;
    }

    /**
     * The request is ignored here, and the answer is only the static flag that setReadyToPay sets;
     * Google Pay checks the request's allowed payment methods against the device and account.
     */
    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(readyToPay);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        lastPaymentDataRequest = request.json;
        if (!readyToPay) {
            return Tasks.forException(new ApiException(new Status(WalletConstants.ERROR_CODE_UNSUPPORTED_API_VERSION, "Google Pay is not available")));
        }
        try {
            JSONObject method = new JSONObject(request.json).getJSONArray("allowedPaymentMethods").getJSONObject(0);
            JSONObject tokenization = method.getJSONObject("tokenizationSpecification");
            JSONObject token = new JSONObject()
                    .put("gateway", tokenization.getJSONObject("parameters").getString("gateway"))
                    .put("environment", environment == WalletConstants.ENVIRONMENT_TEST ? "TEST" : "PRODUCTION")
                    .put("id", UUID.randomUUID().toString());
            JSONObject data = new JSONObject()
                    .put("apiVersion", 2)
                    .put("apiVersionMinor", 0)
                    .put("paymentMethodData", new JSONObject()
                            .put("type", method.getString("type"))
                            .put("tokenizationData", new JSONObject()
                                    .put("type", tokenization.getString("type"))
                                    .put("token", token.toString())));
            return Tasks.forResult(new PaymentData(data.toString()));
        } catch (JSONException e) {
            return Tasks.forException(new ApiException(new Status(8, "Invalid request: " + e.getMessage())));
        }
    }
}
