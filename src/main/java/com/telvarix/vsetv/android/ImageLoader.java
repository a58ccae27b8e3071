/*
 * Keeps the application context and a two-thread pool in static fields, so init must run before
 * load is called with a non-null address. load tags the view, shows the placeholder and queues a
 * download. The worker decodes the bitmap on a 200 answer and sends it, or null, to a
 * BitmapHandler bound to the view.
 */
package com.telvarix.vsetv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Loads images off the main thread and hands them to a {@link BitmapHandler} for the view.
 */
public final class ImageLoader {
    private static Context context;
    private static ExecutorService executor;

    private ImageLoader() {
    }

    public static synchronized void init(Context appContext) {
        context = appContext;
        // A second init only replaces the context and keeps the existing pool.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(2);
        }
    }

    /**
     * Shows the placeholder, then the image from url; errorDrawable stands in when it fails.
     */
    public static void load(final String url, ImageView imageView, Drawable placeholder, Drawable errorDrawable) {
        // The tag is set even for a null address, so the view carries the address of its latest
        // request.
        imageView.setTag(url);
        if (url == null) {
            imageView.setImageDrawable(errorDrawable);
            return;
        }
        imageView.setImageDrawable(placeholder);
        final BitmapHandler handler = new BitmapHandler(imageView, url, errorDrawable);
        executor.execute(new Runnable() {
            public void run() {
                // Stays null on a non-200 answer or any exception, and the message is sent all the
                // same.
                Bitmap bitmap = null;
                try {
                    HttpResponse resp = new DefaultHttpClient().execute(HttpRequests.createRequest(context, url));
                    if (resp.getStatusLine().getStatusCode() == 200) {
                        InputStream in = resp.getEntity().getContent();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                } catch (Exception e) {
                    android.util.Log.e("ImageLoader", url, e);
                }
                // The message comes from the handler, so it is delivered on the thread that
                // created the handler rather than on the worker.
                Message message = handler.obtainMessage(0);
                Bundle data = new Bundle();
                data.putParcelable("droidfu:extra_bitmap", bitmap);
                message.setData(data);
                handler.sendMessage(message);
            }
        });
    }
}
