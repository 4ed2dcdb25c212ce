/*
 * Adds factories that build an HNHttpRequest rather than a plain HttpRequest, so what they return
 * can go straight to HCNXBase.addHeader, which takes this type.
 */
package com.dalsanex.hcnxbase;

import com.github.kevinsawicki.http.HttpRequest;

/**
 * HttpRequest whose static factories return HNHttpRequest; all the work is HttpRequest's.
 */
public class HNHttpRequest extends HttpRequest {

    public HNHttpRequest(CharSequence url, String method) {
        super(url, method);
    }

    public static HNHttpRequest get(CharSequence url) {
        return new HNHttpRequest(url, METHOD_GET);
    }

    /**
     * Appends the name/value pairs to the URL's query, then encodes the URL when asked.
     */
    public static HNHttpRequest get(CharSequence baseUrl, boolean encode, Object... params) {
        // params alternate names and values; encode then escapes characters such as spaces in the
        // whole URL.
        String url = append(baseUrl, params);
        return get(encode ? encode(url) : url);
    }

    public static HNHttpRequest post(CharSequence url) {
        return new HNHttpRequest(url, METHOD_POST);
    }
}
