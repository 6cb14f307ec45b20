/*
 * Holds the nine string settings of one login server, set once by the constructor and read through
 * getters; backend is the only field without one. It parcels by hand as a string array in the
 * constructor's parameter order, so writeToParcel and createFromParcel must change together
 * whenever a field is added or moved.
 */
package de.rendavia.mticket.model.tconnect;

import android.os.Parcel;
import android.os.Parcelable;

/** A TConnect login server of a backend, a row of the tconnect_server table. */
public final class TConnectServer implements Parcelable {

    String backend, serverId, label, url, doneUrl, requestCodeParam, errorParam, errorMessageParam, logoFileName;

    public TConnectServer(String backend, String serverId, String label, String url, String doneUrl,
            String requestCodeParam, String errorParam, String errorMessageParam, String logoFileName) {
        this.backend = backend;
        this.serverId = serverId;
        this.label = label;
        this.url = url;
        this.doneUrl = doneUrl;
        this.requestCodeParam = requestCodeParam;
        this.errorParam = errorParam;
        this.errorMessageParam = errorMessageParam;
        this.logoFileName = logoFileName;
    }

    public String getServerId() { return serverId; }
    public String getLabel() { return label; }
    public String getUrl() { return url; }
    public String getDoneUrl() { return doneUrl; }
    public String getRequestCodeParam() { return requestCodeParam; }
    public String getErrorParam() { return errorParam; }
    public String getErrorMessageParam() { return errorMessageParam; }
    public String getLogoFileName() { return logoFileName; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Index 0 is backend and index 8 is logoFileName, exactly the constructor's order; each
        // element goes through the parcel as a string, so null fields come back as null.
        dest.writeStringArray(new String[]{backend, serverId, label, url, doneUrl, requestCodeParam, errorParam, errorMessageParam, logoFileName});
    }

    public static final Creator<TConnectServer> CREATOR = new Creator<TConnectServer>() {
        @Override
        public TConnectServer createFromParcel(Parcel in) {
            String[] v = in.createStringArray();
            // Each v[i] must sit at the constructor position it was written from; an array of
            // fewer than nine entries throws ArrayIndexOutOfBoundsException here.
            return new TConnectServer(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]);
        }

        @Override
        public TConnectServer[] newArray(int size) {
            return new TConnectServer[size];
        }
    };
}
