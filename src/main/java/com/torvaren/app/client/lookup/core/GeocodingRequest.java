/*
 * Turns a point given as integer microdegrees into an address using the platform Geocoder, and
 * derives a display line, a street name and a building from it. The results, or nulls when the
 * lookup fails, go first to the application's reverse-geocode handler and then to the receiver,
 * always with code 0. The original coordinate strings are echoed back so the caller can match the
 * answer to its request.
 */
package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.lookup.BaseNetworkService;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class GeocodingRequest extends BaseNetworkService {

    @SuppressWarnings("deprecation")
    @Override
    protected void handleRequest(final String latString, final String lonString, final String locale, final Context context, final ResultReceiver receiver, final Bundle params) {
        String fullAddress = null;
        String street = null;
        String building = null;

        try {
            // For example "55755800" becomes 55.7558; a non-numeric string throws and ends in the
            // outer catch with all fields null.
            double lat = Integer.parseInt(latString) / 1000000.0;
            double lon = Integer.parseInt(lonString) / 1000000.0;
                        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            try {
                List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
                if(addresses != null) {
                    // An empty list, or a null thoroughfare at the comparison below, throws and
                    // ends in the outer catch, which clears all three fields.
                    Address address = addresses.get(0);
                    fullAddress = address.getThoroughfare();
                    building = address.getFeatureName();
                    if(building == null || fullAddress.equals(building))
                        building = "";
                    // With a ". " separator the street is the text after it, so "St. Main" gives
                    // "Main". Without one, a trailing word ending in a period is dropped, so "Main
                    // av." gives "Main", while "Main Avenue" stays whole.
                    String[] addressSplit = fullAddress.split("\\. ", 2);
                    if(addressSplit.length == 1) { // не ул., а проспект какой-нибудь
                        String[] words = addressSplit[0].split(" ");
                        if(words.length > 1) { // Убираем послеслелнее слово, если оно со знаком . в конце
                            if(words[words.length - 1].charAt(words[words.length - 1].length() - 1) == '.') {
                                int last = addressSplit[0].trim().lastIndexOf(" ");
                                street = addressSplit[0].substring(0, last);
                            } else {
                                street = addressSplit[0];
                            }
                        } else {
                            street = addressSplit[0];
                        }
                    } else {
                        street = addressSplit.length == 2 ? addressSplit[1] : null;
                    }
                }
            }
            catch(IOException e) {}
        }
        catch(Exception e) {
            fullAddress = null;
            street = null;
            building = null;
        }

        // An empty building leaves the display line as the bare thoroughfare.
        if(fullAddress != null && !TextUtils.isEmpty(building)) {
            fullAddress = fullAddress + ", " + building;
        }

        Bundle resultData = new Bundle();
        resultData.putString("result_text", fullAddress);
        resultData.putString("result_street", street);
        resultData.putString("result_house", building);
        resultData.putString("result_lat", latString);
        resultData.putString("result_lon", lonString);
        RutaxiOnlineApplication.from(context).onReverseGeocodeResult(resultData);
        sendResult(0, resultData);
    }
}
