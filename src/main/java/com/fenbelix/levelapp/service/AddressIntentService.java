/*
 * IntentService that reverse-geocodes the Location passed in the intent extras. It sends the first
 * address's country code to the ResultReceiver passed with it, under SUCCESS_RESULT. A failed
 * lookup, or one that finds no address, is only logged and the receiver gets nothing.
 */
package com.fenbelix.levelapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of a location and sends its country code to the given receiver. Sends
 * nothing when no address is found.
 */
public class AddressIntentService extends IntentService {

    private static final String TAG = "AddressIntentService";

    public AddressIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both extras must be present, since the location and the receiver are used without null
        // checks.
        Location location = intent.getParcelableExtra(Constants.LOCATION_DATA_EXTRA);
        ResultReceiver receiver = intent.getParcelableExtra(Constants.RECEIVER);

        List<Address> addresses;
        try {
            // Asks for at most one address. Any exception from the Geocoder ends the request
            // quietly.
            addresses = new Geocoder(this, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (Exception e) {
            Log.e(TAG, "Address lookup failed", e);
            return;
        }

        if (addresses == null || addresses.isEmpty()) {
            Log.e(TAG, "No address found");
            return;
        }

        Bundle result = new Bundle();
        // The country code of the first address is sent as it is, even when it is null.
        result.putString(Constants.RESULT_DATA_KEY, addresses.get(0).getCountryCode());
        receiver.send(Constants.SUCCESS_RESULT, result);
    }
}
