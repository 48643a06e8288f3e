/*
 * Robolectric tests of LevelActivity, from the splash screen through the level screen. They cover
 * tilt readings, dragging the scale, the camera menu, the tutorial, the missing-sensor error, the
 * rating prompt, analytics log lines, banner taps and the country-code lookup. Every AsyncTask is
 * sent to a paused executor, so a test decides when background work runs. Most tests launch
 * through startLevel, which adds an accelerometer and drains all work. Preferences written by one
 * launch are seen by the next launch within the same test.
 */
package com.fenbelix.levelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbelix.levelapp.service.AddressIntentService;
import com.fenbelix.levelapp.view.BubbleView;
import com.fenbelix.levelapp.view.CameraPreview;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class LevelActivityTest {

    /**
     * Queue for every AsyncTask once setUp has swapped the executor. Queued tasks run only inside
     * runBackground.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private SensorManager sensorManager;

    @Before
    public void setUp() {
        // Runs before any activity is built, so tasks started during activity setup land in the
        // paused queue.
        ShadowPausedAsyncTask.overrideExecutor(background);
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private void runBackground() {
        // Idling the main looper delivers onPostExecute calls, which can start new tasks, and
        // running tasks posts more main-thread work. The two steps therefore alternate until
        // runAll finds nothing left to run.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    private ActivityController<LevelActivity> startLevel() {
        // An accelerometer has to be registered before setup. noAccelerometerShowsErrorAndOkCloses
        // covers launching without one.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<LevelActivity> controller = Robolectric.buildActivity(LevelActivity.class).setup();
        runBackground();
        return controller;
    }

    private static Fragment shown(LevelActivity activity) {
        // The fragment currently placed in the container view.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startShowsSplashThenLevelScreen() {
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // No background work has run yet, so the queued preload has not finished and the splash is
        // still shown.
        LevelActivity activity = Robolectric.buildActivity(LevelActivity.class).setup().get();
        System.out.println("Shown: " + shown(activity).getClass().getSimpleName());
        assertTrue(shown(activity) instanceof SplashFragment);

        // Once the preload and its onResult have run, the activity has swapped in the level
        // fragment.
        runBackground();
        System.out.println("Shown: " + shown(activity).getClass().getSimpleName());
        assertTrue(shown(activity) instanceof LevelFragment);
        assertNotNull(activity.findViewById(R.id.bubble));
        assertNotNull(activity.getSupportActionBar().getCustomView());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void tiltMovesAngleTextAndBubble() throws Exception {
        LevelActivity activity = startLevel().get();
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        TextView currentAngle = (TextView) activity.findViewById(R.id.current_angle);
        BubbleView bubble = (BubbleView) activity.findViewById(R.id.bubble);

        // Gravity entirely on x reads as 0° in green, and the bubble is drawn from
        // drawable/bubble_down.
        tilt(accelerometer, 9.81f, 0f);
        assertEquals("0°", currentAngle.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.green_text), currentAngle.getCurrentTextColor());
        String flat = describe(bubble);
        assertTrue(flat, flat.contains("drawable/bubble_down "));

        // Lets some time pass between the two readings before the second one is sent.
        Thread.sleep(150);
        // Gravity moved entirely to y reads as 51° in red, and the bubble's recorded draw calls
        // differ from the flat ones.
        tilt(accelerometer, 0f, 9.81f);
        assertEquals("51°", currentAngle.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.red_text), currentAngle.getCurrentTextColor());
        assertNotEquals(flat, describe(bubble));
    }

    private void tilt(Sensor accelerometer, float x, float y) {
        // Sends one reading, with the given x and y and zero z, to every listener registered on
        // the sensor manager.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, 0f}).build());
    }

    @Test
    public void dragOnScaleSetsTargetAngleSnappedOnRelease() {
        LevelActivity activity = startLevel().get();
        ImageView scale = (ImageView) activity.findViewById(R.id.scale);
        ImageView lines = (ImageView) activity.findViewById(R.id.lines);
        TextView userAngle = (TextView) activity.findViewById(R.id.user_angle);
        TextView userMarker = (TextView) activity.findViewById(R.id.user_angle_marker);
        // The touch points below lie on a circle of this radius around (r, r), which is half the
        // scale's width.
        float r = scale.getWidth() / 2f;

        // Starts at the right edge, on the horizontal line through (r, r), which is angle 0.
        touch(scale, MotionEvent.ACTION_DOWN, 2 * r, r);
        // Moves to 31.5° above that line: x = r + r·cos 31.5°, and y = r − r·sin 31.5° because
        // screen y grows downward. The texts show -31°, and the scale and the lines both rotate by
        // 360 − 31.5 = 328.5.
        touch(scale, MotionEvent.ACTION_MOVE, r + r * (float) Math.cos(Math.toRadians(31.5)), r - r * (float) Math.sin(Math.toRadians(31.5)));
        assertEquals("-31°", userAngle.getText().toString());
        assertEquals("-31°", userMarker.getText().toString());
        assertTrue(shadowOf(scale.getImageMatrix()).getDescription().contains("rotate 328.5"));
        assertTrue(shadowOf(lines.getImageMatrix()).getDescription().contains("rotate 328.5"));

        // Releasing, even at (0, 0), snaps the shown angle to -30°.
        touch(scale, MotionEvent.ACTION_UP, 0, 0);
        assertEquals("-30°", userAngle.getText().toString());
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and position vary
        // between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void menuTogglesCameraPreviewAndShadows() {
        // With the camera feature reported, the level screen puts a CameraPreview into camera_view
        // and offers the camera-off item.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ActivityController<LevelActivity> controller = startLevel();
        LevelActivity activity = controller.get();
        FrameLayout cameraView = (FrameLayout) activity.findViewById(R.id.camera_view);
        assertTrue(cameraView.getChildAt(0) instanceof CameraPreview);
        assertTrue(menu(activity).findItem(R.id.action_camera_off).isVisible());

        // Turning the camera off removes the preview, hides the shadows, and swaps which menu item
        // is visible.
        shadowOf(activity).clickMenuItem(R.id.action_camera_off);
        assertEquals(0, cameraView.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.up_shadow_outer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.shadow_outer).getVisibility());
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.action_camera_on).isVisible());
        assertFalse(menu.findItem(R.id.action_camera_off).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_camera_on);
        assertTrue(cameraView.getChildAt(0) instanceof CameraPreview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.right_shadow_outer).getVisibility());

        // Pausing the activity also removes the preview.
        controller.pause();
        assertEquals(0, cameraView.getChildCount());
    }

    private static Menu menu(LevelActivity activity) {
        // A fresh menu is built, then create and prepare are run on it, so item visibility
        // reflects the activity's current camera state. Create must return true.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void noMenuWithoutCamera() {
        // Without the camera feature, onCreateOptionsMenu returns false, so no menu is shown.
        assertFalse(startLevel().get().onCreateOptionsMenu(new RoboMenu(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void tutorialShowsItsTwoPagesOnce() {
        LevelActivity activity = startLevel().get();
        // The first launch starts TutorialActivity.
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());

        TutorialActivity tutorialActivity = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        ViewPager pager = (ViewPager) tutorialActivity.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The two pages are the pager's children 0 and 1, showing tutorial_1 and tutorial_2.
        assertEquals(R.drawable.tutorial_1, shadowOf(((ImageView) pager.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.tutorial_2, shadowOf(((ImageView) pager.getChildAt(1)).getDrawable()).getCreatedFromResId());

        // A second launch in the same test starts no activity at all.
        assertNull(shadowOf(startLevel().get()).getNextStartedActivity());
    }

    @Test
    public void noAccelerometerShowsErrorAndOkCloses() {
        // No accelerometer is added here, unlike in startLevel.
        LevelActivity activity = Robolectric.buildActivity(LevelActivity.class).setup().get();
        runBackground();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.msg_wrong_sensors), shadowOf(dialog).getMessage().toString());

        // Pressing OK, then idling the looper so the click is handled, finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tenthLaunchAfterSevenDaysAsksForRating() {
        // Seeds the apprater store with 8 launches so far and a first launch 8 days ago, which is
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms. commit writes synchronously before the launch
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putLong("launch_count", 8)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L)
                .commit();
        // The next launch shows no rating dialog, and the one after it does.
        startLevel();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        startLevel();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void hitsAppearInTheLog() {
        startLevel().pause();
        // Hits are read from the log under the tag GoogleAnalytics. The Level screen view and both
        // events must appear in it.
        String hits = ShadowLog.getLogsForTag("GoogleAnalytics").toString();
        assertTrue(hits, hits.contains("screenName=Level"));
        assertTrue(hits, hits.contains("action=LevelAppOpened"));
        assertTrue(hits, hits.contains("action=LevelAppGoToForeground"));
    }

    private String tapBanner() {
        LevelActivity activity = startLevel().get();
        // Pops the tutorial intent, so the next started activity read below is the one the banner
        // opens.
        shadowOf(activity).getNextStartedActivity();
        ImageView banner = (ImageView) activity.findViewById(R.id.banner);
        assertNotNull(banner.getDrawable());
        banner.performClick();
        // The URL that the banner tap opened.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void bannerTapOpensBannerUrlWithRef() {
        // The default banner's link, with ref appended after ?.
        assertEquals("http://localhost:8080/default?ref=level_app", tapBanner());

        // Only one entry is given, so the random pick always takes it. Its file path is relative
        // to the test's working directory. Its link already has a query, so ref is joined with &.
        Preferences.setString(RuntimeEnvironment.getApplication(), "banners_data",
                "[{\"file_name\":\"src/main/res/drawable/label.png\",\"url\":\"http://localhost/page?a=1\"}]");
        assertEquals("http://localhost/page?a=1&ref=level_app", tapBanner());
    }

    /** Answers every lookup with a German address. */
    @Implements(Geocoder.class)
    public static class GermanGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.GERMANY);
            address.setCountryCode("DE");
            return Collections.singletonList(address);
        }
    }

    private static void setLastKnownLocation() {
        // Gives the GPS provider a last-known fix timestamped now.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.52);
        location.setLongitude(13.40);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    @Config(shadows = GermanGeocoder.class)
    public void countryCodeIsLookedUpFromLastKnownLocation() throws Exception {
        setLastKnownLocation();
        startLevel();
        // The lookup service that the launch started, which is run here by hand.
        Intent lookup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(AddressIntentService.class, lookup).create().startCommand(0, 1);
        // Polls for up to 5000 ms in steps of about 20 ms, idling the main looper each time so the
        // receiver's result can be handled and the country code stored.
        long end = System.currentTimeMillis() + 5000;
        while (Preferences.getString(RuntimeEnvironment.getApplication(), "country_code", "").isEmpty()
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("DE", Preferences.getString(RuntimeEnvironment.getApplication(), "country_code", ""));

        // With a country code already stored, a later launch starts no lookup, and its banner has
        // no drawable.
        LevelActivity next = startLevel().get();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(((ImageView) next.findViewById(R.id.banner)).getDrawable());
    }

    @Test
    public void withoutGeocoderRuIsStoredOnceALocationIsKnown() {
        // Geocoder reports itself absent for this test.
        ShadowGeocoder.setIsPresent(false);
        startLevel();
        // With no known location, nothing is stored.
        assertEquals("", Preferences.getString(RuntimeEnvironment.getApplication(), "country_code", ""));

        setLastKnownLocation();
        startLevel();
        // Once a fix exists, RU is stored without any lookup service being started.
        assertEquals("RU", Preferences.getString(RuntimeEnvironment.getApplication(), "country_code", ""));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private static String describe(BubbleView bubble) {
        // Renders the bubble into a bitmap of its own size. The shadow canvas's text record of the
        // draw calls names the drawables drawn and is compared between tilts.
        Bitmap bitmap = Bitmap.createBitmap(bubble.getWidth(), bubble.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bubble.draw(canvas);
        return shadowOf(canvas).getDescription();
    }
}
