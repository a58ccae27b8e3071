/*
 * Runs a subclass's work on a background thread and hands its result, or the exception it threw,
 * to the caller on the main thread. The constructor registers the caller with the application
 * under its class name. Each step looks the caller up again, so a callback reaches whatever
 * context of that class the application then holds. A ProgressHost caller gets dialog number
 * status shown before the work and removed after it.
 */
package com.telvarix.vsetv.android;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Background task that reaches its caller through the application, so a recreated activity gets
 * the result. While it runs, a ProgressHost caller shows its progress dialog number {@code status}
 * (-1: none).
 */
public abstract class AsyncLoaderTask extends AsyncTask<Object, Object, Object> {
    /**
     * Dialog id of the progress dialog; -1 turns off both showing and removing it.
     */
    protected int status = 0;
    private final BaseApplication application;
    private final String contextName;
    private Exception error;

    public AsyncLoaderTask(Context context) {
        application = (BaseApplication) context.getApplicationContext();
        contextName = context.getClass().getCanonicalName();
        application.putContext(contextName, context);
    }

    protected final Context getContext() {
        return application.getContext(contextName);
    }

    protected abstract Object doInBackground(Context context, Object[] args) throws Exception;

    protected abstract void onPostExecute(Context context, Object result);

    protected abstract void onError(Context context, Exception e);

    protected void showProgress(Context context) {
        if (status != -1 && context instanceof ProgressHost) {
            ((Activity) context).showDialog(status);
        }
    }

    @Override
    protected void onPreExecute() {
        showProgress(getContext());
    }

    @Override
    protected final Object doInBackground(Object... args) {
        Context context = getContext();
        try {
            // Falls back to the application context when no caller is registered, so the work
            // still gets a context after the caller is gone.
            return doInBackground(context == null ? application : context, args);
        } catch (Exception e) {
            // The exception is kept for onPostExecute, which then calls onError instead of passing
            // on the null result.
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        Context context = getContext();
        if (status != -1 && context instanceof ProgressHost) {
            ((Activity) context).removeDialog(status);
        }
        if (error == null) {
            onPostExecute(context, result);
        } else {
            onError(context, error);
        }
    }
}
