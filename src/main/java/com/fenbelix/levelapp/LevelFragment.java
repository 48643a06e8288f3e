/*
 * Implements the level screen: accelerometer x and y readings are smoothed and turned into a tilt
 * angle, shown as text and by the bubble view. The user turns the scale with a rotation gesture to
 * set a target angle, and the angle text turns green when the tilt matches it. A camera preview
 * can serve as background; it is opened in onResume and released in onPause according to the
 * stored "camera_enabled" preference. onCreate also shows the tutorial once and asks for a rating,
 * and onCreateView shows a banner when the stored country code is "RU".
 */
package com.fenbelix.levelapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbelix.levelapp.analytics.Analytics;
import com.fenbelix.levelapp.resources.ResourceManager;
import com.fenbelix.levelapp.view.BubbleView;
import com.fenbelix.levelapp.view.CameraPreview;
import com.fenbelix.levelapp.view.RotationGestureDetector;

import org.codechimp.apprater.AppRater;

public class LevelFragment extends Fragment implements SensorEventListener,
        RotationGestureDetector.OnViewAngleChangedListener {

    /**
     * Passed with DAYS_UNTIL_PROMPT to AppRater.app_launched to decide when the rating prompt
     * appears.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 10;
    private static final int DAYS_UNTIL_PROMPT = 7;

    private static final String TAG = "LevelFragment";
    /**
     * Weight of each new reading in the moving average: the smoothed value moves a fifth of the
     * way toward the reading. Starting from 0 with steady readings of 5, it goes 1.0, 1.8, 2.44
     * and so on.
     */
    private static final float SMOOTH_FACTOR = 0.2f;

    private CameraPreview preview;
    private Camera camera;
    private RelativeLayout layout;

    /**
     * Target angle in degrees, set by onViewAngleChanged and folded into -180..180 by
     * getUserAngle.
     */
    private double userAngle;
    /**
     * Time of the last text refresh in milliseconds, used to limit text updates to one per 100 ms.
     */
    private long updateTime;
    private float[] lastAccelerometerData = new float[3];

    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * True only between onResume and onPause; sensor events arriving outside that window are
     * ignored.
     */
    private boolean fragmentAttached;

    /**
     * Smoothed x and y values; they start at zero, so the displayed angle eases in over the first
     * readings.
     */
    private float[] sensorDataSmooth = new float[2];

    private BubbleView bubbleView;
    private TextView currentAngleText;
    private TextView userAngleText;
    private TextView userMarkerAngleText;

    /**
     * Values above 180 or below -180 are shifted into -180..180 and written back to userAngle, e.g.
     * 270 becomes -90 and -270 becomes 90. Other values are returned truncated toward zero.
     */
    public int getUserAngle () {
        if (userAngle > 180) {
            userAngle = userAngle - 360;
        } else if (userAngle < -180) {
            userAngle = userAngle + 360;
        }

        return (int) userAngle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // get sensorManager and initialise sensor listeners
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer an error dialog is shown, and its OK button finishes the host
        // activity.
        if (accelerometer == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.error)
                .setMessage(R.string.msg_wrong_sensors)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().finish();
                    }
                })
                .show();
        }
        // The flag is cleared right after the tutorial starts, so it appears on the first launch
        // only.
        if (Preferences.getBoolean(getActivity(), "need_display_turorial", true)) {
            Intent tutorial = new Intent(getActivity(), TutorialActivity.class);
            startActivity(tutorial);

            Preferences.setBoolean(getActivity(), "need_display_turorial", false);
        }

        // Asks for a rating of the current version
        AppRater.app_launched(getActivity(), DAYS_UNTIL_PROMPT, LAUNCHES_UNTIL_PROMPT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate layout
        View view = inflater.inflate(R.layout.fragment_level, null);

        layout = (RelativeLayout) view.findViewById(R.id.level_layout);

        ImageView scaleImageView = (ImageView) view.findViewById(R.id.scale);
        ResourceManager.getInstance().setResource(scaleImageView, R.drawable.scale);

        ImageView shadowImageView = (ImageView) view.findViewById(R.id.shadow_outer);
        ResourceManager.getInstance().setResource(shadowImageView, R.drawable.bg);

        ImageView linesImageView = (ImageView) view.findViewById(R.id.lines);
        ResourceManager.getInstance().setResource(linesImageView, R.drawable.lines);

        ImageView markerImageView = (ImageView) view.findViewById(R.id.marker);
        ResourceManager.getInstance().setResource(markerImageView, R.drawable.label);

        currentAngleText = (TextView) layout.findViewById(R.id.current_angle);
        FrameLayout.LayoutParams lpCurrentAngleText = (FrameLayout.LayoutParams) currentAngleText.getLayoutParams();

        userMarkerAngleText = (TextView) layout.findViewById(R.id.user_angle_marker);

        userAngleText = (TextView) layout.findViewById(R.id.user_angle);
        FrameLayout.LayoutParams lpUserAngleText = (FrameLayout.LayoutParams) userAngleText.getLayoutParams();

        int angleTextWidth = lpCurrentAngleText.width;

        ImageView rotationIconImageView = (ImageView) layout.findViewById(R.id.rotation_icon);
        FrameLayout.LayoutParams lpRotationIcon = (FrameLayout.LayoutParams) rotationIconImageView.getLayoutParams();

        ImageView angleIconImageView = (ImageView) layout.findViewById(R.id.angle_icon);
        FrameLayout.LayoutParams lpAngleIcon = (FrameLayout.LayoutParams) angleIconImageView.getLayoutParams();

        // Picks one of two label arrangements. With a text width of 60 and an icon width of 20,
        // the threshold is 30 + 60 + 20 = 110. If the label height is below 110, both texts shift
        // right by 20 and both icons shift down by 20; otherwise the texts shift down by 30 and
        // the icons shift right by 20.
        if (ResourceManager.getInstance().getAngleLabelHeight() < angleTextWidth/2 + angleTextWidth + lpRotationIcon.width) {
            lpCurrentAngleText.setMargins((angleTextWidth - lpRotationIcon.width)/2, 0, 0, 0);
            lpUserAngleText.setMargins((angleTextWidth - lpAngleIcon.width)/2, 0, 0, 0);
            lpRotationIcon.setMargins(0, (angleTextWidth - lpRotationIcon.width)/2, 0, 0);
            lpAngleIcon.setMargins(0, (angleTextWidth - lpAngleIcon.width)/2, 0, 0);
        } else {
            lpCurrentAngleText.setMargins(0, angleTextWidth/2, 0, 0);
            lpUserAngleText.setMargins(0, angleTextWidth/2, 0, 0);
            lpRotationIcon.setMargins((angleTextWidth - lpRotationIcon.width)/2, 0, 0, 0);
            lpAngleIcon.setMargins((angleTextWidth - lpAngleIcon.width)/2, 0, 0, 0);
        }

        // The margins were set on the params objects, so they are assigned back to their views
        // here.
        rotationIconImageView.setLayoutParams(lpRotationIcon);
        angleIconImageView.setLayoutParams(lpAngleIcon);

        currentAngleText.setLayoutParams(lpCurrentAngleText);
        userAngleText.setLayoutParams(lpUserAngleText);

        bubbleView = (BubbleView) view.findViewById(R.id.bubble);

        // The bubble view is given the size reported by ResourceManager and centred in the layout.
        ResourceManager.Size colbaSize = ResourceManager.getInstance().getColbaSize();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(colbaSize.width, colbaSize.height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        bubbleView.setLayoutParams(lp);

        // set gesture listeners
        scaleImageView.setOnTouchListener(new RotationGestureDetector(this, new ImageView[]{linesImageView}));

        // Defaults to "RU", so the banner also shows before any country code has been stored.
        String countryCode = Preferences.getString(getActivity(), "country_code", "RU");
        if (countryCode.equals("RU")) {
            // Show banner
            ImageView bannerImageView = (ImageView) view.findViewById(R.id.banner);
            ResourceManager.getInstance().setBanner(getActivity(), bannerImageView);

            bannerImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.sendEvent(getActivity(), Analytics.Event.CLICK_ON_BANNER);

                    String url = ResourceManager.getUrlWithRef(getActivity());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            });
        }

        Analytics.sendScreenOpened(getActivity(), "Level");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        this.setCustomActionBar();

        // camera
        boolean cameraOn = Preferences.getBoolean(getActivity(), "camera_enabled", true);
        // On resume, both the preview and the shadow overlays follow the stored preference.
        setCameraBackgroundEnabled(cameraOn, cameraOn);

        // sensor
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);

        fragmentAttached = true;
    }

    private void setCustomActionBar() {
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        actionBar.setCustomView(R.layout.action_bar_layout);
        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.show();
    }

    @Override
    public void onPause() {
        super.onPause();

        boolean cameraOn = Preferences.getBoolean(getActivity(), "camera_enabled", true);
        // Pausing always releases the camera so other apps can open it, while the shadows keep
        // following the preference.
        setCameraBackgroundEnabled(false, cameraOn);

        sensorManager.unregisterListener(this);

        fragmentAttached = false;
    }

    /**
     * Opens a camera only when none is held. Any old preview view is swapped for one bound to the
     * new camera; if opening fails, camera stays null and no preview is added.
     */
    private void enableCameraBackground() {
        if (camera == null) {
            camera = getCamera();

            if (camera != null) {
                if (preview != null) {
                    ((FrameLayout) layout.findViewById(R.id.camera_view)).removeView(preview);
                }

                preview = new CameraPreview(getActivity(), camera);
                ((FrameLayout) layout.findViewById(R.id.camera_view)).addView(preview);
            }
        }
    }

    /**
     * Stops and releases the camera and removes its preview view, so the next enable opens a fresh
     * camera and builds a new preview.
     */
    private void disableCameraBackground() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();

            if (preview != null) {
                ((FrameLayout) layout.findViewById(R.id.camera_view)).removeView(preview);
                preview = null;
            }

            camera = null;
        }
    }

    // check for camera hardware
    private boolean checkCameraHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    // get camera with error handling
    private Camera getCamera() {
        // Camera.open() opens the first back-facing camera. A failure when opening or rotating is
        // logged and null is returned, which enableCameraBackground treats as no camera.
        Camera cam = null;
        try {
            cam = Camera.open();
            // Rotates the preview by 90 degrees for a portrait display.
            cam.setDisplayOrientation(90);
        } catch (Exception e) {
            Log.e(TAG, "Cannot access camera", e);
        }
        return cam;
    }

    /**
     * Without camera hardware, the shadows are hidden and both arguments are ignored. Otherwise
     * the preview and the shadow overlays are set independently, as onPause does with (false,
     * preference).
     */
    public void setCameraBackgroundEnabled(boolean camera, boolean shadow) {
        if (!checkCameraHardware(getActivity())) {
            setShadowEnabled(false);
            return;
        }

        if (camera) {
            this.enableCameraBackground();
        } else {
            this.disableCameraBackground();
        }

        setShadowEnabled(shadow);
    }

    /**
     * All five shadow views switch together; GONE also removes them from the layout.
     */
    public void setShadowEnabled(boolean enabled) {
        layout.findViewById(R.id.shadow_outer).setVisibility(enabled ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.up_shadow_outer).setVisibility(enabled ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.down_shadow_outer).setVisibility(enabled ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.left_shadow_outer).setVisibility(enabled ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.right_shadow_outer).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (fragmentAttached) {
            System.arraycopy(sensorEvent.values, 0, lastAccelerometerData, 0, sensorEvent.values.length);

            // Smooth out the sensor data
            sensorDataSmooth = new float[]{
                sensorDataSmooth[0] + (lastAccelerometerData[0] - sensorDataSmooth[0]) * SMOOTH_FACTOR,
                sensorDataSmooth[1] + (lastAccelerometerData[1] - sensorDataSmooth[1]) * SMOOTH_FACTOR
            };

            // atan2 of the smoothed y and x gives -180..180 degrees, so % 360 leaves the value as
            // it is, and the int cast truncates toward zero. For example, y = x gives 45, and y =
            // 0 with x = -9.8 gives 180.
            int currentAngle = (int) Math.toDegrees(Math.atan2(sensorDataSmooth[1], sensorDataSmooth[0])) % 360;
            long currentUpdateTime = System.currentTimeMillis();

            // The text and its colour change at most once per 100 ms, while the bubble is updated
            // on every event.
            if (currentUpdateTime - updateTime > 100) {
                currentAngleText.setText(currentAngle + "°");
                // The angle is green only when it equals getUserAngle() exactly, and that call
                // also writes the folded value back to userAngle.
                currentAngleText.setTextColor(getResources().getColor(currentAngle == this.getUserAngle() ? R.color.green_text : R.color.red_text));

                bubbleView.update((int) userAngle, sensorDataSmooth);
                updateTime = currentUpdateTime;
            }

            bubbleView.update((int) userAngle, sensorDataSmooth);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public void onViewAngleChanged(double degrees, boolean isActionUp) {
        // % keeps the sign, so 450 becomes 90 and -300 stays -300; getUserAngle then folds -300 to
        // 60.
        userAngle = (degrees % 360);
        userAngleText.setText(this.getUserAngle() + "°");
        userMarkerAngleText.setText(this.getUserAngle() + "°");

        if (isActionUp) {
            // An analytics event is sent only when the finger lifts, carrying the raw degrees cast
            // to long.
            Analytics.sendEvent(getActivity(), Analytics.Event.ROTATE_SCALE, "angle", (long) degrees);
        }

        // Redraws the bubble straight away with the new target, without waiting for the next
        // sensor event.
        bubbleView.update((int) userAngle, sensorDataSmooth);
    }
}
