/*
 * Holds an HTTP status code and message; HttpRequestTask uses code -1 for local failures.
 */
package com.bridemex.http;

public class HttpResponse {
    public final int code;
    public final String message;

    public HttpResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
