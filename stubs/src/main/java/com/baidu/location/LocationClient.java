/* Stand-in for the Baidu location SDK, a device location service: holds the options it is given. */
package com.baidu.location;

public class LocationClient {
    private LocationClientOption option;

    public void setLocOption(LocationClientOption option) {
        // Only stored; this stub never locates, unlike the SDK client.
        this.option = option;
    }
}
