/*
 * Downloads the splash and banner images at most once per 24 hours and stores them as PNG files in
 * the app's external cache. performDownload checks the stored timestamp and connectivity, then
 * hands off to RequestManager. RequestManager calls back into clearPreviouslyLoadedImages and then
 * saveFile for each image URL in the server response. Files go into "splash" and "banners"
 * subfolders under random UUID names, so each save creates a new file and old files are removed
 * only by clearing both folders. The activity passed in supplies the context for preferences,
 * connectivity and storage.
 */
package com.fenbelix.levelapp.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.fenbelix.levelapp.Preferences;
import com.fenbelix.levelapp.resources.ResourceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class DownloadManager{

    private static final String TAG = "DownloadManager";

    public static final String SPLASH_DIR = "splash";
    public static final String BANNERS_DIR = "banners";

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day; this fits in an int before widening to long.
     */
    private static final long UPDATE_PERIOD_INTERVAL = 24 * 3600 * 1000;

    private Activity activity;

    public Activity getActivity() {
        return activity;
    }

    public DownloadManager(Activity activity) {
        this.activity = activity;
    }

    public void performDownload(String baseUrl) {
        long last_download = Preferences.getLong(activity, "download_time", 0);
        long current = System.currentTimeMillis();

        // With no stored "download_time", the default of 0 makes the gap huge, so the first run
        // always downloads.
        if ((current - last_download) >= UPDATE_PERIOD_INTERVAL) {

            if (checkNetworkExists()) {
                // The time is stored before the request starts, so a request that later fails
                // still blocks another attempt for a day.
                Preferences.setLong(activity, "download_time", System.currentTimeMillis());
                new RequestManager(this).getImageData(baseUrl);
            }
        }
    }

    private boolean checkNetworkExists() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // A null NetworkInfo means there is no active network, and a connecting network counts
            // as available. Any exception while reading the state is logged and treated as no
            // network.
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                status = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to access network state", e);
        }
        return status;
    }

    public void clearPreviouslyLoadedImages() {
        File[] dirs = {new File(getFileDir(activity, SPLASH_DIR)), new File(getFileDir(activity, BANNERS_DIR))};
        for (int i = 0; i < dirs.length; i++) {

            if (dirs[i] != null) {

                File[] files = dirs[i].listFiles();

                // listFiles returns null when the path is not a readable directory, and such a
                // folder is skipped.
                if (files == null) {
                    continue;
                }

                for (int k = 0; k < files.length; k++) {

                    if (!files[k].delete()) {
                        Log.e(TAG, "Could not delete file");
                    }
                }
            }
        }
    }

    /**
     * Returns the saved file's path, or null when external storage is not mounted or any step
     * fails; on failure the partly written file is deleted. An unknown type gives a null path, so
     * opening the stream throws and null is returned.
     */
    public String saveFile(String fileUrl, int type) {

        String filePath = null;

            if (isExternalStorageWritable()) {

                FileOutputStream out = null;
                try {
                    filePath = getFilePath(activity, type);
                    out = new FileOutputStream(filePath);

                    Bitmap bmp = ResourceManager.getInstance().loadBitmapFromUrl(fileUrl, type);
                    // PNG is lossless, so the quality value of 100 has no effect.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

                } catch (Exception e) {
                    Log.e(TAG, "downloading file failed", e);
                    if (filePath != null) {
                        new File(filePath).delete();
                    }
                    filePath = null;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            Log.e(TAG, "close file stream failed", e);
                        }
                    }
                }
            }
        return filePath;
    }

    /**
     * Example: TYPE_BANNER gives "<cache>/banners/banner_<uuid>.png". Any type other than splash
     * or banner returns null.
     */
    private static String getFilePath(Context context, int type) {

        String filePath = null;

        switch (type) {

            case ResourceManager.TYPE_SPLASH:
                filePath = getFileDir(context, SPLASH_DIR) + "/splash_" + UUID.randomUUID().toString() + ".png";
                break;

            case ResourceManager.TYPE_BANNER:
                filePath = getFileDir(context, BANNERS_DIR) + "/banner_" + UUID.randomUUID().toString() + ".png";
                break;
        }

        return filePath;
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Creates the folder if needed and returns its path whether or not mkdirs succeeded. mkdirs
     * also returns false when the folder already exists, which logs the message.
     */
    public static String getFileDir(Context context, String folder_name) {
        String path = context.getExternalCacheDir() + "/" + folder_name;
        File file = new File(path);
        if (!file.mkdirs()) {
            Log.e(TAG, "Directory not created");
        }
        return file.getPath();
    }
}
