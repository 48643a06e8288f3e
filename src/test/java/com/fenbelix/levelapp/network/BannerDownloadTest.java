/*
 * Tests DownloadManager and RequestManager against a local ContentServer that serves files from a
 * temporary folder. They check which splash and banner images land on disk and what is written to
 * banners_data. Background tasks go to a paused executor, which download() drains together with
 * the main looper.
 */
package com.fenbelix.levelapp.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.fenbelix.levelapp.Preferences;
import com.fenbelix.levelapp.resources.ResourceManager;
import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BannerDownloadTest {

    @Rule
    public TemporaryFolder images = new TemporaryFolder();

    private final PausedExecutorService background = new PausedExecutorService();
    private HttpServer server;
    private String baseUrl;
    private Activity activity;
    private DownloadManager manager;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The same PNG bytes are served for the splash and for both banners.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/bubble.png"));
        Files.write(images.newFile("splash.png").toPath(), png);
        Files.write(images.newFile("b1.png").toPath(), png);
        // Each banner's link sits in a .url file next to its image.
        Files.write(images.newFile("b1.url").toPath(), "http://localhost/one".getBytes("UTF-8"));
        Files.write(images.newFile("b2.png").toPath(), png);
        Files.write(images.newFile("b2.url").toPath(), "http://localhost/two?x=1".getBytes("UTF-8"));
        // Port 0 lets the system pick a free port, which is read back to build baseUrl.
        server = ContentServer.start(0, images.getRoot());
        baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ResourceManager is initialised before the DownloadManager is created.
        ResourceManager.initResourceManager(activity);
        manager = new DownloadManager(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static int pngCount(Activity activity, String folder) {
        // Counts every file in the folder, whatever its extension.
        return new File(DownloadManager.getFileDir(activity, folder)).list().length;
    }

    private String bannersData() {
        return Preferences.getString(activity, "banners_data", null);
    }

    private void download() {
        manager.performDownload(baseUrl);
        // The loop repeats until the executor finds no more work, since finished tasks can start
        // more downloads through the main looper.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    @Test
    public void downloadSavesSplashAndBannersOncePerDay() throws Exception {
        download();

        // One download stores one splash and two banners. Entry 0 carries the link from b1.url,
        // and entry 1 points at an existing file.
        assertEquals(1, pngCount(activity, DownloadManager.SPLASH_DIR));
        assertEquals(2, pngCount(activity, DownloadManager.BANNERS_DIR));
        JSONArray banners = new JSONArray(bannersData());
        assertEquals("http://localhost/one", banners.getJSONObject(0).getString(RequestManager.KEY_URL));
        assertTrue(new File(banners.getJSONObject(1).getString(RequestManager.KEY_FILE_NAME)).isFile());

        // After banners_data is cleared, a second download in the same test leaves it as [].
        Preferences.setString(activity, "banners_data", "[]");
        download();
        assertEquals("[]", bannersData());
    }

    @Test
    public void failedStatusKeepsOldFilesAndFailedBannerIsLeftOut() throws Exception {
        // processResponse is called directly with hand-written replies.
        RequestManager requestManager = new RequestManager(manager);
        // One splash is stored before the replies are processed.
        manager.saveFile(baseUrl + "splash.png", ResourceManager.TYPE_SPLASH);
        Preferences.setString(activity, "banners_data", "old");

        // A reply whose status is not success changes neither the files nor banners_data.
        requestManager.processResponse("{\"status\":\"error\",\"data\":{}}");
        assertEquals(1, pngCount(activity, DownloadManager.SPLASH_DIR));
        assertEquals("old", bannersData());

        // A success reply without a splash empties the splash folder. The banner whose image
        // cannot be fetched is left out, so only the b2 entry remains.
        requestManager.processResponse("{\"status\":\"success\",\"data\":{\"banners\":["
                + "{\"img\":\"" + baseUrl + "missing.png\",\"url\":\"http://localhost/lost\"},"
                + "{\"img\":\"" + baseUrl + "b2.png\",\"url\":\"http://localhost/two\"}]}}");
        assertEquals(0, pngCount(activity, DownloadManager.SPLASH_DIR));
        JSONArray banners = new JSONArray(bannersData());
        assertEquals(1, banners.length());
        assertEquals("http://localhost/two", banners.getJSONObject(0).getString(RequestManager.KEY_URL));
    }
}
