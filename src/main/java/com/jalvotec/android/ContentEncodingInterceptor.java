package com.jalvotec.android;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor that passes every request on unchanged.
 **/
public final class ContentEncodingInterceptor implements Interceptor {

    /**
     * Only hands the request down the chain. The response, and any IOException from proceed, go
     * back to the caller unchanged.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // Both paths proceed with the original request.
        if (originalRequest.body() != null &&
                originalRequest.header("Content-Encoding") == null) {
            return chain.proceed(originalRequest);
        }

        return chain.proceed(originalRequest);
    }
}
