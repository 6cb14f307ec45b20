/*
 * Shares one Gson instance and builds Parcelable creators that restore objects from JSON.
 */
package de.rendavia.mticket.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.reflect.Array;

public final class GsonProvider {

    private static final Gson GSON = new Gson();

    private GsonProvider() {
    }

    public static Gson getGson() {
        return GSON;
    }

    /** A Parcelable creator for objects whose writeToParcel writes their JSON. */
    public static <T> Parcelable.Creator<T> parcelCreator(Class<T> type) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                // Reads one string and parses it as the type, so writeToParcel must write exactly
                // that JSON string.
                return GSON.fromJson(in.readString(), type);
            }

            @Override
            @SuppressWarnings("unchecked")
            public T[] newArray(int size) {
                // A generic array cannot be created with new T[], so the array is made by
                // reflection from the class.
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
