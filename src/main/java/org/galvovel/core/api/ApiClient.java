/*
 * Sends one form-encoded POST per call on a shared cached thread pool, reads the whole reply,
 * parses it as JSON and posts exactly one callback to the main looper. Success needs HTTP 200, a
 * body that parses and a code of zero; every other outcome becomes a failure string.
 */
package org.galvovel.core.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts requests off the main thread and answers on it. An answer refuses when its "code" is not 0.
 */
public class ApiClient {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void send(ApiRequest request, ApiCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            JSONObject answer = null;
            String error;
            try {
                // The URL is plain concatenation, so any slash between baseUrl and path must
                // already be in one of them.
                HttpURLConnection conn = (HttpURLConnection) new URL(request.baseUrl + request.path).openConnection();
                // Timeouts are in milliseconds: 10 s to connect and 15 s for each read.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(request.body().getBytes(StandardCharsets.UTF_8));
                }
                int status = conn.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + status;
                } else {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        in.transferTo(buf);
                    }
                    answer = new JSONObject(buf.toString("UTF-8"));
                    // A missing code counts as -1 and so refuses; for example {"code":3} with no
                    // message fails with "refused".
                    error = answer.optInt("code", -1) == 0 ? null : answer.optString("message", "refused");
                }
            } catch (Exception e) {
                // Any exception, including a JSON parse error, fails the request; a null message
                // becomes the text "null".
                error = String.valueOf(e.getMessage());
            }
            // These effectively final copies are what let the lambda below capture the values.
            JSONObject result = answer;
            String failure = error;
            main.post(() -> {
                if (failure == null) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(failure);
                }
            });
        });
    }
}
