/*
 * Stand-ins for two services a device has and Robolectric lacks: the SMS service, which splits a
 * long text into parts (160 GSM characters, 153 a part when there are several; 70 and 67 for
 * other text), and the geocoder, which answers with the known places within half a degree of a
 * fix, nearest first, and with none farther away.
 */
package host;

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
    }

    @Implements(Geocoder.class)
    public static class ShadowGeocoderService {
        private static final List<Address> sPlaces = new ArrayList<Address>();
        /** How far, in degrees, a known place may be from the point asked about. */
        private static final double NEAR = 0.5;

        private static double distance(Address place, double latitude, double longitude) {
            return Math.hypot(place.getLatitude() - latitude, place.getLongitude() - longitude);
        }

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
            List<Address> nearest = new ArrayList<Address>();
            for (Address place : sPlaces) {
                if (distance(place, latitude, longitude) <= NEAR) {
                    nearest.add(place);
                }
            }
            nearest.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
            return new ArrayList<Address>(nearest.subList(0, Math.min(maxResults, nearest.size())));
        }
    }
}
