/*
 * Stand-ins for two services a device has and Robolectric lacks: the SMS service, which splits a
 * long text into parts (160 GSM characters, 153 a part when there are several; 70 and 67 for
 * other text) and keeps every part sent, and the geocoder, which answers with the known places
 * nearest to a fix.
 */
package host;

import android.app.PendingIntent;
import android.location.Address;
import android.location.Geocoder;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DeviceServices {
    @Implements(SmsManager.class)
    public static class ShadowSmsService extends ShadowSmsManager {
        private static final List<String> sSentParts = new ArrayList<String>();

        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            boolean gsm = text.chars().allMatch(c -> c < 128);
            int single = gsm ? 160 : 70;
            int part = text.length() <= single ? single : (gsm ? 153 : 67);
            ArrayList<String> parts = new ArrayList<String>();
            for (int start = 0; start < text.length(); start += part) {
                parts.add(text.substring(start, Math.min(text.length(), start + part)));
            }
            return parts;
        }

        @Override
        @Implementation
        protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                PendingIntent sentIntent, PendingIntent deliveryIntent) {
            sSentParts.add(text);
            super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        }

        /** Every text part sent since the last clear. */
        public static List<String> sentParts() {
            return new ArrayList<String>(sSentParts);
        }

        public static void clear() {
            sSentParts.clear();
        }
    }

    @Implements(Geocoder.class)
    public static class ShadowGeocoderService {
        private static final List<Address> sPlaces = new ArrayList<Address>();

        /** A place the geocoder knows, at the address's latitude and longitude. */
        public static void addPlace(Address place) {
            sPlaces.add(place);
        }

        public static void clear() {
            sPlaces.clear();
        }

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> nearest = new ArrayList<Address>(sPlaces);
            nearest.sort(Comparator.comparingDouble(place -> Math.hypot(place.getLatitude() - latitude, place.getLongitude() - longitude)));
            return new ArrayList<Address>(nearest.subList(0, Math.min(maxResults, nearest.size())));
        }
    }
}
