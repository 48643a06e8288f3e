/*
 * Background decoder for the images LevelActivity shows. The single execute argument chooses the
 * work. TYPE_SPLASH decodes the most recently modified PNG in the splash folder. Any other value
 * decodes a random entry from the banners_data JSON in Preferences, and stores that entry's link
 * in the static ResourceManager.bannerUrl. With no entries, or unreadable JSON, it decodes the
 * bundled banner_default_1 and sets bannerUrl to null. onPostExecute only ever replaces the
 * ImageView's image with a non-null bitmap.
 */
package com.fenbelix.levelapp.resources;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.fenbelix.levelapp.Preferences;
import com.fenbelix.levelapp.R;
import com.fenbelix.levelapp.network.DownloadManager;
import com.fenbelix.levelapp.network.RequestManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Random;

/**
 * Decodes the newest downloaded splash, or one stored banner, off the main thread and puts it into
 * the ImageView. Without a stored banner the default one is shown and bannerUrl is cleared.
 */
public class BitmapTask extends AsyncTask<Integer, Void, Bitmap> {

    private static final String TAG = "BitmapTask";

    private final Context context;
    private final ImageView imageView;

    public BitmapTask(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Integer... types) {
        // Any type other than TYPE_SPLASH is treated as a banner request.
        return types[0] == ResourceManager.TYPE_SPLASH ? decodeNewestSplash() : decodeBanner();
    }

    private Bitmap decodeNewestSplash() {
        // listFiles returns null when the folder is missing or is not a directory. That case is
        // handled below as "no splash".
        File[] files = new File(DownloadManager.getFileDir(context, DownloadManager.SPLASH_DIR)).listFiles();
        File newest = null;
        if (files != null) {
            for (File file : files) {
                // Only names ending in .png count. A later lastModified wins, and on a tie the
                // file seen first is kept.
                if (file.getName().endsWith(".png") && (newest == null || file.lastModified() > newest.lastModified())) {
                    newest = file;
                }
            }
        }
        // Null here leaves the ImageView's current image untouched.
        return newest == null ? null : BitmapFactory.decodeFile(newest.getPath());
    }

    private Bitmap decodeBanner() {
        try {
            // The "[]" default gives a length of 0, which selects the default banner.
            JSONArray banners = new JSONArray(Preferences.getString(context, "banners_data", "[]"));
            if (banners.length() > 0) {
                // The pick is uniform over all entries. With one entry it is always index 0.
                JSONObject banner = banners.getJSONObject(new Random().nextInt(banners.length()));
                // This is set on the background thread, before the image is decoded.
                ResourceManager.bannerUrl = banner.getString(RequestManager.KEY_URL);
                // file_name holds a full path. If that file cannot be decoded, null is returned
                // and the view keeps its image, while bannerUrl already holds this entry's link.
                return BitmapFactory.decodeFile(banner.getString(RequestManager.KEY_FILE_NAME));
            }
        } catch (JSONException e) {
            // A malformed array, or an entry missing either key, falls through to the default
            // banner below.
            Log.e(TAG, "Failed to read banners_data", e);
        }
        ResourceManager.bannerUrl = null;
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.banner_default_1);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
