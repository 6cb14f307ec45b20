// Stand-in for Google Pay's result helper (a billing service; its library is not served here).
// Where the real one shows Google's payment sheet, this hands the task's outcome straight to the
// activity's onActivityResult under the given request code.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
    private static final String EXTRA_STATUS_CODE = "com.google.android.gms.common.api.AutoResolveHelper.status_code";
    private static final String EXTRA_STATUS_MESSAGE = "com.google.android.gms.common.api.AutoResolveHelper.status_message";

    private AutoResolveHelper() {
    }

    public static void resolveTask(Task<PaymentData> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(activity, done -> {
            Intent data = new Intent();
            int resultCode;
            if (done.isSuccessful()) {
                data.putExtra(PaymentData.EXTRA, done.getResult().toJson());
                resultCode = Activity.RESULT_OK;
            } else {
                Exception e = done.getException();
                // A ResolvableApiException counts only as an ApiException here, so its status goes
                // back as RESULT_ERROR. Google Pay's own helper would first start that exception's
                // resolution and then report the outcome of that.
                Status status = e instanceof ApiException ? ((ApiException) e).getStatus() : new Status(13, String.valueOf(e));
                data.putExtras(statusExtras(status));
                resultCode = RESULT_ERROR;
            }
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, requestCode, resultCode, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static Status getStatusFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_STATUS_CODE)) {
            return null;
        }
        return new Status(data.getIntExtra(EXTRA_STATUS_CODE, 0), data.getStringExtra(EXTRA_STATUS_MESSAGE));
    }

    private static Bundle statusExtras(Status status) {
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_STATUS_CODE, status.getStatusCode());
        extras.putString(EXTRA_STATUS_MESSAGE, status.getStatusMessage());
        return extras;
    }
}
