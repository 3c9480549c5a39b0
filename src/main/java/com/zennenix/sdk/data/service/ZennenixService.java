/*
 * Sends the SDK's server calls over HttpURLConnection and gives each answer back on the main
 * thread. Each public call builds its URL, picks a parser and hands both to request, which runs
 * the call on one shared worker thread. Calls queue on that thread and run one at a time, in the
 * order they were made. Calls typed BaseResponse keep the raw text, and the others are parsed as
 * JSON with the injected Gson.
 */
package com.zennenix.sdk.data.service;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.zennenix.sdk.data.Callback;
import com.zennenix.sdk.model.ZennenixGeoTempModel;
import com.zennenix.sdk.model.ZennenixInitModel;
import com.zennenix.sdk.model.ZennenixOfflineTemplateModel;
import com.zennenix.sdk.model.response.BaseResponse;
import com.zennenix.sdk.model.response.EventClientResponse;
import com.zennenix.sdk.model.response.NotifyClientResponse;
import com.zennenix.sdk.util.ZennenixConstant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client of the SDK's server. Each call posts its JSON body to ZennenixConstant.API_URL plus
 * the call's endpoint on a worker thread, and hands the answer, parsed with Gson, to the callback
 * on the main thread. A failed call or an answer other than 2xx reaches onError.
 */
public class ZennenixService {

    /**
     * Turns the answer's text into the callback's type: json() builds Gson-based parsers, and
     * BaseResponse::new keeps the text as it is.
     */
    private interface Parser<T> {
        T parse(String text);
    }

    private final Gson mGson;
    /**
     * A single worker thread, so requests run strictly one after another and a slow call holds
     * back every later one.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so every callback runs there whatever thread made the call.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public ZennenixService(Gson gson) {
        mGson = gson;
    }

    public void init(String body, Callback<ZennenixInitModel> callback) {
        request(ZennenixConstant.API_URL + "init", body, json(ZennenixInitModel.class), callback);
    }

    public void serverEvent(String body, Callback<EventClientResponse> callback) {
        request(ZennenixConstant.API_URL + "event", body, json(EventClientResponse.class), callback);
    }

    public void serverEventOffline(String body, Callback<ZennenixOfflineTemplateModel> callback) {
        request(ZennenixConstant.API_URL + "eventOffline", body, json(ZennenixOfflineTemplateModel.class), callback);
    }

    public void exitClient(String body, Callback<BaseResponse> callback) {
        request(ZennenixConstant.API_URL + "exit", body, BaseResponse::new, callback);
    }

    public void notifyClient(String body, Callback<NotifyClientResponse> callback) {
        request(ZennenixConstant.API_URL + "notify", body, json(NotifyClientResponse.class), callback);
    }

    public void notifyTemplate(String body, Callback<BaseResponse> callback) {
        request(ZennenixConstant.API_URL + "notifyTemplate", body, BaseResponse::new, callback);
    }

    public void notifyLocation(String body, Callback<ZennenixGeoTempModel> callback) {
        request(ZennenixConstant.API_URL + "notifyLocation", body, json(ZennenixGeoTempModel.class), callback);
    }

    /**
     * GETs the link as it is.
     */
    public void callImpressionLink(String url, Callback<BaseResponse> callback) {
        // A null body makes request send a GET, and API_URL is not prepended here.
        request(url, null, BaseResponse::new, callback);
    }

    private <T> Parser<T> json(final Class<T> type) {
        return text -> mGson.fromJson(text, type);
    }

    /**
     * POSTs body, or GETs where body is null.
     */
    private <T> void request(final String url, final String body, final Parser<T> parser, final Callback<T> callback) {
        // Everything in this block runs on the worker thread; only the final callback is posted
        // back to the main thread.
        mExecutor.execute(() -> {
            T response = null;
            Throwable error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    // Without a body no method is set, so the connection keeps its default GET and
                    // sends no Content-Type.
                    if (body != null) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        // Closing the stream finishes the body before the response code is read.
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int code = connection.getResponseCode();
                    // Any status outside 200 to 299, such as 404 or 500, becomes an IOException
                    // and so goes to onError with the code and URL in its message.
                    if (code < 200 || code > 299) {
                        throw new IOException("HTTP " + code + " from " + url);
                    }
                    // A Gson parse failure is also an Exception, so it ends in onError instead of
                    // escaping on the worker thread.
                    response = parser.parse(read(connection.getInputStream()));
                } finally {
                    // Runs on both success and failure, so the connection is released either way.
                    connection.disconnect();
                }
            } catch (Exception ex) {
                error = ex;
            }
            // Copied into final locals because the posted lambda can only capture effectively
            // final variables.
            final T finalResponse = response;
            final Throwable finalError = error;
            // Exactly one of onError or onSuccess runs for each request.
            mMainHandler.post(() -> {
                if (finalError != null) {
                    callback.onError(finalError);
                } else {
                    callback.onSuccess(finalResponse);
                }
            });
        });
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 only at the end of the stream, and it may fill less than the buffer,
            // so only count bytes are copied.
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
