/*
 * Starts each request on its own worker thread and catches its RequestError. The outcome is posted
 * to the main looper, where finish runs the hooks in a fixed order unless cancel came first.
 * Subclasses override the empty hooks. The default onError sends the status to the StatusHandler
 * or, failing that, shows an error dialog over an attached fragment's activity.
 */
package de.rendavia.mticket.request;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import de.rendavia.mticket.ErrorDialogHelper;
import de.rendavia.network.error.RequestError;

/**
 * Runs a request off the main thread and reports its end on the main thread: onCleanup, then
 * onSuccess and onResult (or onError), then onFinished. A cancelled call reports nothing.
 */
public class RequestCallback<T> {

    /** Receives the status of a failed request. */
    public interface StatusHandler {
        void onStatus(HttpResponseStatus status);
    }

    private final Fragment fragment;
    private final StatusHandler handler;
    /**
     * Volatile so that a write on one thread is seen by reads on another.
     */
    private volatile boolean running;
    private volatile boolean cancelled;

    /** Failures show the error dialog over the fragment's activity. */
    public RequestCallback(Fragment fragment) {
        this.fragment = fragment;
        this.handler = null;
    }

    /** Failures hand their status to the handler. */
    public RequestCallback(StatusHandler handler) {
        this.fragment = null;
        this.handler = handler;
    }

    public void execute(final RequestBase<? extends T> request) {
        final Handler main = new Handler(Looper.getMainLooper());
        // Resetting cancelled lets the same instance be executed again after a cancel.
        running = true;
        cancelled = false;
        new Thread(() -> {
            T data = null;
            RequestError error = null;
            try {
                data = request.call();
            } catch (RequestError e) {
                error = e;
            }
            final T result = data;
            final RequestError failure = error;
            main.post(() -> finish(result, failure));
        }, "request").start();
    }

    private void finish(T data, RequestError error) {
        // After cancel the outcome is dropped: no hook runs, and cancel has already cleared
        // running.
        if (cancelled) {
            return;
        }
        running = false;
        onCleanup();
        if (error == null) {
            // Both success hooks get the same data, which is null for requests without a response
            // type.
            onSuccess(data);
            onResult(data);
        } else {
            onError(error);
        }
        onFinished();
    }

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        cancelled = true;
        running = false;
    }

    protected void onSuccess(T data) {
    }

    protected void onResult(T data) {
    }

    protected void onError(RequestError error) {
        HttpResponseStatus status = error.getResponse().getStatus();
        // The StatusHandler takes precedence over the fragment; a fragment no longer attached to
        // an activity gets no dialog.
        if (handler != null) {
            handler.onStatus(status);
        } else if (fragment != null && fragment.getActivity() != null) {
            ErrorDialogHelper.createDialog(fragment.getActivity(), status).show();
        }
    }

    protected void onProgress(RequestProgress progress) {
    }

    protected void onCleanup() {
    }

    protected void onFinished() {
    }
}
