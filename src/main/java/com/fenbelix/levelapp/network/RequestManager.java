/*
 * Asks the server which splash and banner images to show for this screen width and stores them
 * locally. getImageData posts a JSON request describing both image types. RequestTask reports the
 * response through onRequestResult, which passes it to processResponse via an AsyncUtils task. On
 * a "success" status, processResponse clears old images through the DownloadManager, saves the new
 * splash and banners, and records each saved banner's file path and click URL in preferences under
 * "banners_data".
 */
package com.fenbelix.levelapp.network;

import android.util.Log;

import com.fenbelix.levelapp.Preferences;
import com.fenbelix.levelapp.analytics.Analytics;
import com.fenbelix.levelapp.resources.ResourceManager;
import com.fenbelix.levelapp.utils.AsyncUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager implements RequestTask.IRequestListener {

    private static final String TAG = "RequestManager";

    private static final String VALUE_BANNER = "banner";
    private static final String VALUE_SPLASH = "splash";

    public static final String KEY_DATA = "data";
    public static final String KEY_PARAMS = "params";
    public static final String KEY_URL = "url";
    public static final String KEY_WIDTH = "width";
    public static final String KEY_TYPE = "type";
    public static final String KEY_IMG = "img";
    public static final String KEY_FILE_NAME = "file_name";
    public static final String KEY_STATUS = "status";
    public static final String KEY_BANNERS = "banners";
    public static final String KEY_SPLASH = "splash";

    private static final String VALUE_SUCCESS = "success";

    private DownloadManager manager;

    public RequestManager(DownloadManager manager) {
        this.manager = manager;
    }

    public void getImageData(String urlBase) {
        try {
            // KEY_BANNERS also serves as the endpoint name appended to the base URL.
            String url = urlBase + KEY_BANNERS;

            // The body has the shape
            // {"data":[{"type":"banner","params":{"width":W}},{"type":"splash","params":{"width":W}}]},
            // where W is the shorter screen side.
            JSONObject request = new JSONObject()
                    .put(KEY_DATA, new JSONArray()
                            .put(getBannerObject())
                            .put(getSplashObject()));

            RequestTask task = new RequestTask(url, request.toString(), this);
            task.execute();

        } catch (JSONException e) {
            Log.e(TAG, "Failed to get image data", e);
        }
    }

    private JSONObject getBannerObject() throws JSONException {

        return new JSONObject()
                .put(KEY_TYPE, VALUE_BANNER)
                .put(KEY_PARAMS, new JSONObject()
                        .put(KEY_WIDTH, ResourceManager.getInstance().getScreenSize().width));
    }

    private JSONObject getSplashObject() throws JSONException {

        return new JSONObject()
                .put(KEY_TYPE, VALUE_SPLASH)
                .put(KEY_PARAMS, new JSONObject()
                        .put(KEY_WIDTH, ResourceManager.getInstance().getScreenSize().width));
    }

    @Override
    public void onRequestResult(String result) {
        // perform receives the raw response string. onResult has nothing to do, since
        // processResponse writes its results to files and preferences itself.
        AsyncUtils.Task task = new AsyncUtils.Task(new AsyncUtils.ITask() {
            @Override
            public void perform(String result) {
                processResponse(result);
            }

            @Override
            public void onResult() {

            }
        });

        task.execute(result);
    }

    public void processResponse(String result) {
        try {
            JSONObject resultObj = new JSONObject(result);

            // getString throws JSONException when "status" is absent, which ends processing in the
            // catch below. Any status other than "success" leaves the stored images untouched.
            String status = resultObj.getString(KEY_STATUS);

            if (status.equals(VALUE_SUCCESS)) {

                // Old files are cleared before new ones are saved, so UUID-named files from
                // earlier downloads do not pile up.
                manager.clearPreviouslyLoadedImages();

                JSONObject data = resultObj.getJSONObject(KEY_DATA);

                if (data.has(KEY_SPLASH)) {
                    String fileUrlSplash = data.getString(KEY_SPLASH);
                    // The returned path is not kept; the splash is only written into the splash
                    // folder.
                    manager.saveFile(fileUrlSplash, ResourceManager.TYPE_SPLASH);
                }
                if (data.has(KEY_BANNERS)) {

                    JSONArray bannerData = new JSONArray();
                    JSONArray banners = data.getJSONArray(KEY_BANNERS);

                    for (int i = 0; i < banners.length(); i++) {
                        JSONObject banner = banners.getJSONObject(i);

                        String bannerUrl = banner.getString(KEY_IMG);
                        String clickUrl = banner.getString(KEY_URL);

                        // saveFile returns null when the image could not be stored, and such
                        // banners are left out of the saved list. For example, a list of three
                        // banners with one failed save stores two entries.
                        String bannerPath = manager.saveFile(bannerUrl, ResourceManager.TYPE_BANNER);

                        if (bannerPath != null) {
                            bannerData.put(new JSONObject()
                                    .put(KEY_FILE_NAME, bannerPath)
                                    .put(KEY_URL, clickUrl));
                        }
                    }

                    // Overwrites the previous list, even with an empty array when no banner was
                    // saved.
                    Preferences.setString(manager.getActivity(), "banners_data", bannerData.toString());

                    // Checks the server's list, not the saved one, so failed saves alone do not
                    // send NO_BANNER.
                    if (banners.length() == 0) {
                        Analytics.sendEvent(manager.getActivity(), Analytics.Event.NO_BANNER, KEY_WIDTH, ResourceManager.getInstance().getScreenSize().width);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse result", e);
        }
    }
}
