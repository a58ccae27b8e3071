/*
 * Builds an HTTP GET for a URL. Its headers carry a timestamp and its keyed MD5 digest, the
 * platform marker, the app version, a per-install device id, the SDK level, the product name and,
 * for premium users, a premium flag.
 */
package com.telvarix.vsetv.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

import lombok.SneakyThrows;

import org.apache.http.client.methods.HttpGet;

public abstract class HttpRequests {
    public long minTime = Long.MAX_VALUE;
    public long maxTime = Long.MAX_VALUE;
    public int syncStatus = -1;
    public int retryCount = -1;

    private static final String SECRET = "REQUEST_SIGNING_SECRET";

    @SneakyThrows
    public static HttpGet createRequest(Context context, String url) {
        HttpGet request = new HttpGet(url);

        String time = Long.toString(System.currentTimeMillis());
        request.setHeader("k1Ts", time);
        // The digest covers the same millisecond timestamp sent in k1Ts followed by SECRET.
        // BigInteger writes it as unsigned hexadecimal, so leading zero digits are dropped.
        String hash = time + SECRET;
        byte[] bytes = MessageDigest.getInstance("MD5").digest(hash.getBytes("UTF-8"));
        request.setHeader("k2CmP", new BigInteger(1, bytes).toString(16));

        PackageManager pm = context.getPackageManager();
        SharedPreferences prefs = context.getSharedPreferences(PrefsKeys.preferencesName, Context.MODE_APPEND);

        request.setHeader("pFm", "a");

        // Stays n/a when the package lookup fails.
        String ver = "n/a";
        try {
            String packageName = VseTvApplication.class.getPackage().getName();
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            ver = info.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Log.e("", "Unable to get application's version", e);
        }

        request.setHeader("cLi", ver);

        String deviceId = prefs.getString("device_id", null);
        // The first request generates a random UUID and stores it, so later requests reuse the
        // same device id.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", deviceId).commit();
        }

        request.setHeader("dHash", deviceId);
        request.setHeader("oS", Integer.toString(Build.VERSION.SDK_INT));
        request.setHeader("dT", Build.PRODUCT);
        // pReM is set only when the premium preference is true; otherwise the header is absent.
        if (prefs.getBoolean("premium", false)) {
            request.setHeader("pReM", "1");
        }

        return request;
    }

}
