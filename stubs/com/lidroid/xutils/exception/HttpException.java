// Stand-in for xUtils 2's HttpException: a failed request (non-2xx answer or IO error).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
