/*
 * Caches drawables read from the app's files directory, keyed by file name. On reset, it empties
 * that cache and calls onDataChanged(true) on every registered listener so they show their data
 * again. Cache and listener set are static and guarded by the class lock.
 */
package de.rendavia.mticket.tracker;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.rendavia.mticket.ResourceUpdateListener;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Loads the library's images from the app's files and keeps them; reset drops them and tells the
 * registered listeners to show their data again.
 */
public final class PurchaseTracker {

    /**
     * Backed by a WeakHashMap, so being registered here does not keep a listener alive once
     * nothing else refers to it.
     */
    private static final Set<ResourceUpdateListener> listeners = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<String, Drawable> drawables = new HashMap<>();

    private PurchaseTracker() {
    }

    public static synchronized void registerListener(ResourceUpdateListener listener) {
        listeners.add(listener);
    }

    /** The drawable of the named file in the app's files, or null when there is none. */
    public static synchronized Drawable loadDrawable(Context context, String fileName) {
        if (fileName == null) {
            return null;
        }
        Drawable drawable = drawables.get(fileName);
        if (drawable == null) {
            File file = new File(context.getFilesDir(), fileName);
            // A missing file, or one createFromPath cannot decode, gives null. Null is not cached,
            // so the next call for that name reads the file again.
            drawable = file.isFile() ? Drawable.createFromPath(file.getPath()) : null;
            if (drawable != null) {
                drawables.put(fileName, drawable);
            }
        }
        return drawable;
    }

    public static void reset() {
        ResourceUpdateListener[] current;
        synchronized (PurchaseTracker.class) {
            drawables.clear();
            // The listeners are copied under the lock and called outside it. A callback that
            // registers a listener cannot disturb the iteration, and other threads are not blocked
            // while callbacks run.
            current = listeners.toArray(new ResourceUpdateListener[0]);
        }
        for (ResourceUpdateListener listener : current) {
            listener.onDataChanged(true);
        }
    }
}
