/*
 * Helpers that decode an image from app resources or from a URL and scale it to the exact width
 * and height of a ResourceManager.Size. A failed fetch or decode gives null rather than an
 * exception.
 */
package com.fenbelix.levelapp.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.fenbelix.levelapp.resources.ResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decodes images and scales them to a given size.
 */
public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    public static Bitmap decodeScaledBitmapFromResource(Resources res, int id, ResourceManager.Size size) {
        // The resource is decoded at full size first, then scaled down.
        return scale(BitmapFactory.decodeResource(res, id), size);
    }

    /**
     * Returns null when the image can't be fetched or decoded.
     */
    public static Bitmap loadScaledBitmap(String url, ResourceManager.Size size) {
        HttpURLConnection connection = null;
        try {
            // A plain GET, with the connection's default settings.
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for data it cannot read, and scale passes that null
                // through. The inner finally closes the stream even when decoding throws.
                return scale(BitmapFactory.decodeStream(in), size);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to load " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Bitmap scale(Bitmap bitmap, ResourceManager.Size size) {
        // The aspect ratio is not kept. For example, a 100×50 image with a 40×40 size becomes
        // 40×40, squeezed horizontally. The true flag turns on bilinear filtering.
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, size.width, size.height, true);
    }
}
