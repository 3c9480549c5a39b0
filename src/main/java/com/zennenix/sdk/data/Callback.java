package com.zennenix.sdk.data;

/**
 * The answer of one server call, delivered on the main thread.
 */
public interface Callback<T> {

    void onSuccess(T response);

    void onError(Throwable throwable);
}
