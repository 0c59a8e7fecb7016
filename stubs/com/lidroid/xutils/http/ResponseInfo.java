// Stand-in for xUtils 2's ResponseInfo: carries the result of a request.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    public T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
