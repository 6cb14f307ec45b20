/*
 * Turns a request's HTTP status into a user-facing message and wraps it in a dialog with the error
 * title and a single OK button.
 */
package de.rendavia.mticket;

import android.app.AlertDialog;
import android.content.Context;

import de.rendavia.mticket.request.HttpResponseStatus;
import de.tickeos.mobile.android.R;

/** Error dialogs for failed requests and other errors. */
public final class ErrorDialogHelper {

    private ErrorDialogHelper() {
    }

    /** A dialog builder with the error title and an OK button. */
    public static AlertDialog.Builder createBuilder(Context context) {
        // The positive button has no listener, so pressing it only dismisses the dialog.
        return new AlertDialog.Builder(context).setTitle(R.string.error).setPositiveButton(R.string.dialog_set, null);
    }

    public static AlertDialog.Builder buildErrorDialog(Context context, HttpResponseStatus status) {
        return createBuilder(context).setMessage(getMessage(context, status, null));
    }

    public static AlertDialog createDialog(Context context, HttpResponseStatus status) {
        return buildErrorDialog(context, status).create();
    }

    /** The message for a status: by its code, else the server's message, else the fallback. */
    public static CharSequence getMessage(Context context, HttpResponseStatus status, CharSequence fallback) {
        // A null status maps to -1, which no branch matches, so it ends at the fallback.
        int code = status == null ? -1 : status.getStatusCode();
        if (code == 0) {
            return context.getText(R.string.error_no_connection);
        } else if (code == 401) {
            return context.getText(R.string.error_wrong_auth);
        } else if (code >= 500) {
            return context.getText(R.string.error_server);
        } else if (status != null && status.getExceptionMessage() != null && !status.getExceptionMessage().isEmpty()) {
            return status.getExceptionMessage();
        }
        return fallback != null ? fallback : context.getText(R.string.error_unknown_error_occured);
    }

    public static void showError(Context context, String message) {
        createBuilder(context).setMessage(message).show();
    }
}
