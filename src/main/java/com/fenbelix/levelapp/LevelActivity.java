/*
 * Hosts the app's screens in a single fragment container, showing the splash fragment on a fresh
 * start, and works out the user's country code once. When no country code is stored, onCreate
 * builds a Google API client with the location API; onStart and onStop connect and disconnect it.
 * onConnected reads the last known location and either stores "RU" directly or starts
 * AddressIntentService with an AddressResultReceiver that saves the returned code. The options
 * menu toggles the stored camera preference and forwards the change to the LevelFragment currently
 * in the container.
 */
package com.fenbelix.levelapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.fenbelix.levelapp.analytics.Analytics;
import com.fenbelix.levelapp.resources.ResourceManager;
import com.fenbelix.levelapp.service.AddressIntentService;
import com.fenbelix.levelapp.service.Constants;

public class LevelActivity extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Values accepted by setContentFragment; any other number leaves the container unchanged.
     */
    public static final int FRAGMENT_SPLASH = 0;
    public static final int FRAGMENT_LEVEL = 1;

    private Menu menu;

    private static final String TAG = "LevelActivity";

    /**
     * Stays null unless onCreate called buildGoogleApiClient, which is why onStart and onStop
     * check it before use.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Set in onConnected and handed to the address service as LOCATION_DATA_EXTRA.
     */
    protected Location mLastLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LevelFragment reads ResourceManager.getInstance() while building its views, so
        // initialisation comes before setContentView and before any fragment is created.
        ResourceManager.initResourceManager(this);

        setContentView(R.layout.activity_level);

        // After recreation the FragmentManager restores the previous fragment itself; replacing it
        // here would throw the user back to the splash screen.
        if (savedInstanceState == null) {
            setContentFragment(FRAGMENT_SPLASH);
        }

        // An empty string means no code has been stored yet. Once the receiver or onConnected
        // stores one, later launches skip the location lookup entirely.
        if (Preferences.getString(this, "country_code", "").isEmpty()) {
            buildGoogleApiClient();
        }
    }

    /**
     * Each call uses replace on R.id.container, so the container holds exactly one of these
     * fragments at a time.
     */
    public void setContentFragment(int number) {
        switch (number) {
            case FRAGMENT_SPLASH:
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new SplashFragment()).commit();
                break;
            case FRAGMENT_LEVEL:
                getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new LevelFragment())
                    .commit();
                break;
       }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.sendEvent(this, Analytics.Event.APP_OPENED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.sendEvent(this, Analytics.Event.GO_TO_FOREGROUND);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without camera hardware no menu is inflated and false is returned, so the camera toggle
        // never appears.
        boolean return_value = false;

        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            getMenuInflater().inflate(R.menu.menu_level, menu);
            return_value = true;
        }

        return return_value;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two items is visible: "camera off" while the camera preference is on
        // (default true), and "camera on" otherwise.
        menu.findItem(R.id.action_camera_off).setVisible(Preferences.getBoolean(this, "camera_enabled", true));
        menu.findItem(R.id.action_camera_on).setVisible(!Preferences.getBoolean(this, "camera_enabled", true));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean return_result = true;
        int id = item.getItemId();
        FragmentManager manager = getSupportFragmentManager();
        // The toggles only act when the container currently holds a LevelFragment; otherwise the
        // selection is still consumed, with return_result left true.
        Fragment fragment = manager.findFragmentById(R.id.container);

        switch (id) {
            case R.id.action_camera_on:
                if (fragment instanceof LevelFragment) {
                    Analytics.sendEvent(this, Analytics.Event.TOGGLE_CAMERA_VIEW);
                    Preferences.setBoolean(this, "camera_enabled", true);
                    ((LevelFragment) fragment).setCameraBackgroundEnabled(true, true);
                    // Re-runs onPrepareOptionsMenu so the opposite toggle item becomes the visible
                    // one.
                    invalidateOptionsMenu();
                }
                break;
            case R.id.action_camera_off:
                if (fragment instanceof LevelFragment) {
                    Analytics.sendEvent(this, Analytics.Event.TOGGLE_CAMERA_VIEW);
                    Preferences.setBoolean(this, "camera_enabled", false);
                    ((LevelFragment) fragment).setCameraBackgroundEnabled(false, false);
                    invalidateOptionsMenu();
                }
                break;

            default:
                return_result = super.onOptionsItemSelected(item);
                break;
        }

        return return_result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only builds the client; the connection itself is started in onStart.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // If no last location is known, nothing is stored, so country_code stays empty and the
        // next onCreate builds a client and tries again.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (mLastLocation != null) {
            // Without a geocoder backend the address service cannot resolve a country, so "RU" is
            // stored as the code.
            if (!Geocoder.isPresent()) {
                Preferences.setString(this, "country_code", "RU");
            } else if (mGoogleApiClient.isConnected() && mLastLocation != null) {
                startIntentService();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * A failed connection stores nothing, leaving the lookup to be retried on a later launch.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    protected void startIntentService() {
        Intent intent = new Intent(this, AddressIntentService.class);
        // new Handler() binds to the looper of the calling thread, so onReceiveResult runs on that
        // thread.
        intent.putExtra(Constants.RECEIVER, new AddressResultReceiver(new Handler()));
        intent.putExtra(Constants.LOCATION_DATA_EXTRA, mLastLocation);
        startService(intent);
    }

    /**
     * An inner, non-static class, so it can reach the enclosing activity to write preferences.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The stored value decides the banner in LevelFragment, which shows it only when
            // country_code reads "RU".
            Preferences.setString(LevelActivity.this, "country_code", resultData.getString(Constants.RESULT_DATA_KEY));
        }
    }
}
