/*
 * Immutable host and port that cross the binder as a Parcelable. writeToParcel writes host then
 * port, and CREATOR reads them in that same order.
 */
package com.albetor.sdk.proxy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * host:port of the local proxy, passed across the service binder.
 */
public final class Address implements Parcelable {

    private final String host;
    private final int port;

    public Address(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        dest.writeInt(port);
    }

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel source) {
            // Must read in the order writeToParcel wrote. Changing either side alone breaks
            // decoding.
            return new Address(source.readString(), source.readInt());
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    @Override
    public String toString() {
        // For example, host localhost and port 8080 give localhost:8080.
        return host + ":" + port;
    }
}
