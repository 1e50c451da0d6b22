/* Stand-in for the xUtils HTTP library: the parsed body of a reply. */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
