/*
 * Collects URL-encoded name=value pairs in insertion order; ApiClient sends body() as the POST
 * payload.
 */
package org.galvovel.core.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A POST to baseUrl + path with form parameters.
 */
public class ApiRequest {
    public String baseUrl;
    public String path;
    private final StringBuilder params = new StringBuilder();

    public void addParam(String name, String value) {
        // A null value drops the whole pair, so the parameter is absent rather than empty.
        if (value == null) {
            return;
        }
        try {
            // For example, name "a b" with value "x&y" appends a+b=x%26y, with an & only between
            // pairs.
            params.append(params.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8"))
                    .append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    String body() {
        return params.toString();
    }
}
