/*
 * Base class for one HTTP request with callbacks: a subclass implements the status, result and
 * error handlers, and start() passes this object, its context and the dialog flag to a new
 * CloudRequestTask and executes it.
 */
package com.jalvotec.android;

import android.content.Context;

import okhttp3.Request;

public abstract class AsyncRequestTask {

    private Request request;
    private Context context;
    boolean showDialog;

    /**
     * Defaults showDialog to true.
     */
    public AsyncRequestTask(Context context, Request request) {
        this(context, request, true);
    }

    public AsyncRequestTask(Context context, Request request, boolean showDialog) {
        this.request = request;
        this.context = context;
        this.showDialog = showDialog;
    }

    public Request getRequest() {
        return this.request;
    }

    /**
     * Empty by default, so subclasses override it only if they need progress updates.
     */
    public void onProgress(String progress) {

    }

    public abstract void onStatus(String status);

    public abstract void onResult(Integer statusCode, String result, String error);

    public abstract void onError(String error);

    /**
     * Each call builds a new CloudRequestTask.
     */
    public void start() {
        new CloudRequestTask(context, this, showDialog).execute();
    }

}
