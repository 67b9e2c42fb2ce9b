/*
 * The result contract for ApiClient.send: one of the two methods runs, once per send.
 */
package org.galvovel.core.api;

import org.json.JSONObject;

/**
 * The answer of an ApiRequest, called on the main thread.
 */
public interface ApiCallback {
    void onSuccess(JSONObject answer);

    /** No connection, an error status or an answer that refuses. */
    void onFailure(String message);
}
