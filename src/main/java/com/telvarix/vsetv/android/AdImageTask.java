/*
 * Fetches an ad image in the background and writes it to the app cache. A first GET asks the ad
 * metadata endpoint for an image of the preferred size. It reads `imgUid` from the JSON reply and
 * makes a second GET for that image. The decoded bitmap is saved as PNG to `ad.png` in the cache
 * directory. `doInBackground` returns 1 on success, and -1 when the first response is not 200 or
 * no bitmap comes back. The post-execute and error hooks are empty, so the returned status is not
 * acted on here.
 */
package com.telvarix.vsetv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public final class AdImageTask extends AsyncLoaderTask {
    private final int width;
    private final int height;

    /**
     * Arguments come height first, then width, which is the reverse of the field order; the
     * inherited status starts at -1.
     */
    public AdImageTask(Context context, int height, int width) {
        super(context);
        this.status = -1;
        this.height = height;
        this.width = width;
    }

    @Override
    protected void onPostExecute(Context context, Object result) {
    }

    @Override
    protected void onError(Context context, Exception e) {
    }

    @Override
    @SneakyThrows
    protected Object doInBackground(Context context, Object[] args) {
        int result;
        // The size is sent as width by height at 24 bits, e.g. width 320 and height 50 give
        // "prefImg=320x50@24".
        HttpGet req = HttpRequests.createRequest(context, context.getString(R.string.rest_tv_admeta) +
                "prefImg=" + width + "x" + height + "@24");
        HttpResponse resp = new DefaultHttpClient().execute(req);
        if (resp.getStatusLine().getStatusCode() == 200) {
            InputStream is = resp.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            // Only the first line of the body is parsed as JSON.
            String json = reader.readLine();
            // `getLong` and `getString` throw when `tts` or `imgUid` is absent; `@SneakyThrows`
            // lets these and the IO exceptions escape without a throws clause.
            JSONObject o = new JSONObject(json);
            @SuppressWarnings("unused")
            long tts = o.getLong("tts");
            String imgUid = o.getString("imgUid");

            HttpGet imgRequest = HttpRequests.createRequest(context, context.getString(R.string.rest_tv_adimage) +
                    "imgUid=" + imgUid);
            resp = new DefaultHttpClient().execute(imgRequest);
            Bitmap bmp = null;
            // A non-200 image response leaves `bmp` null, and a stream that `BitmapFactory` cannot
            // decode also yields null, so both fall into the early return.
            if (resp.getStatusLine().getStatusCode() == 200) {
                bmp = BitmapFactory.decodeStream(new BufferedInputStream(resp.getEntity().getContent()));
            }
            // Without an image the cached ad is kept.
            if (bmp == null) {
                return -1;
            }
            // Each success overwrites the same `ad.png`.
            File file = new File(context.getCacheDir(), "ad.png");
            FileOutputStream out = new FileOutputStream(file);
            try {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
            result = 1;
        } else {
            result = -1;
        }
        return result;
    }
}
