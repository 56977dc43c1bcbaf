/*
 * Stand-in for Google Play services, a program of the device that Robolectric lacks. install()
 * puts its package on the device; without it every shadow here calls through to the library,
 * which finds no Play services. With it, GoogleApiAvailability answers SUCCESS, the FCM token
 * and the advertising id are made at random once per install and kept, and Dynamic Links shortens
 * a long link to its domain plus a code computed from the link, remembers which long link each
 * short link stands for, and gives back the deep link (the long link's "link" parameter) of an
 * intent that opens either.
 */
package host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

public class PlayServices {
    public static final String PACKAGE = "com.google.android.gms";
    private static String sToken;
    private static String sAdvertisingId;
    /** The long link each short link stands for, as Firebase's server keeps it. */
    private static final Map<Uri, Uri> sShortLinks = new HashMap<Uri, Uri>();

    /** Installs Play services on the device; the token and the advertising id start anew. */
    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        sToken = null;
        sAdvertisingId = null;
    }

    static boolean installed() {
        try {
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Implements(GoogleApiAvailability.class)
    public static class ShadowGoogleApiAvailability {
        @RealObject
        private GoogleApiAvailability realApi;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Play services count as present whenever a package of this name is installed,
            // whatever its version; the library also checks the installed version against the one
            // it needs.
            return installed() ? ConnectionResult.SUCCESS
                    : reflector(ApiReflector.class, realApi).isGooglePlayServicesAvailable(context);
        }
    }

    @ForType(GoogleApiAvailability.class)
    interface ApiReflector {
        @Direct
        int isGooglePlayServicesAvailable(Context context);
    }

    @Implements(FirebaseMessaging.class)
    public static class ShadowFirebaseMessaging {
        @RealObject
        private FirebaseMessaging realMessaging;

        @Implementation
        protected Task<String> getToken() {
            if (!installed()) {
                return reflector(MessagingReflector.class, realMessaging).getToken();
            }
            if (sToken == null) {
                // The token is a random UUID made without any server, unlike FCM, which gets its
                // token by registering with Firebase.
                sToken = UUID.randomUUID().toString();
            }
            return Tasks.forResult(sToken);
        }
    }

    @ForType(FirebaseMessaging.class)
    interface MessagingReflector {
        @Direct
        Task<String> getToken();
    }

    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {
        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) throws Exception {
            if (!installed()) {
                return reflector(AdvertisingIdReflector.class).getAdvertisingIdInfo(context);
            }
            if (sAdvertisingId == null) {
                sAdvertisingId = UUID.randomUUID().toString();
            }
            // Limit ad tracking is always false here, where Play services report the user's own
            // setting.
            return new AdvertisingIdClient.Info(sAdvertisingId, false);
        }
    }

    @ForType(AdvertisingIdClient.class)
    interface AdvertisingIdReflector {
        @Static
        @Direct
        AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) throws Exception;
    }

    @Implements(DynamicLink.Builder.class)
    public static class ShadowDynamicLinkBuilder {
        @RealObject
        private DynamicLink.Builder realBuilder;

        @Implementation
        protected Task<ShortDynamicLink> buildShortDynamicLink() {
            if (!installed()) {
                return reflector(BuilderReflector.class, realBuilder).buildShortDynamicLink();
            }
            Uri longLink = realBuilder.buildDynamicLink().getUri();
            CRC32 code = new CRC32();
            code.update(longLink.toString().getBytes());
            // The code is the CRC-32 of the whole long link in base 36, so the same long link
            // always gets the same short link; Firebase's server picks its own suffix.
            Uri shortLink = longLink.buildUpon().clearQuery().fragment(null).appendPath(Long.toString(code.getValue(), 36)).build();
            synchronized (sShortLinks) {
                sShortLinks.put(shortLink, longLink);
            }
            return Tasks.forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return shortLink;
                }

                @Override
                public Uri getPreviewLink() {
                    return shortLink.buildUpon().appendQueryParameter("d", "1").build();
                }

                @Override
                public List<? extends Warning> getWarnings() {
                    return Collections.emptyList();
                }
            });
        }
    }

    @ForType(DynamicLink.Builder.class)
    interface BuilderReflector {
        @Direct
        Task<ShortDynamicLink> buildShortDynamicLink();
    }

    /** FirebaseDynamicLinks' implementation in firebase-dynamic-links 18.0.0. */
    @Implements(className = "com.google.firebase.dynamiclinks.internal.zze")
    public static class ShadowDynamicLinks {
        @RealObject
        private Object realLinks;

        @Implementation
        protected Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
            if (!installed()) {
                return reflector(LinksReflector.class, realLinks).getDynamicLink(intent);
            }
            Uri data = intent == null ? null : intent.getData();
            synchronized (sShortLinks) {
                if (sShortLinks.containsKey(data)) {
                    data = sShortLinks.get(data);
                }
            }
            String link = data == null || data.isOpaque() ? null : data.getQueryParameter("link");
            if (link == null) {
                return Tasks.forResult(null);
            }
            // The minimum version is 0 and the click time is the moment of this call, where
            // Firebase gives the values the link was made and clicked with.
            return Tasks.forResult(new PendingDynamicLinkData(link, 0, System.currentTimeMillis(), null) {
            });
        }
    }

    @ForType(className = "com.google.firebase.dynamiclinks.internal.zze")
    interface LinksReflector {
        @Direct
        Task<PendingDynamicLinkData> getDynamicLink(Intent intent);
    }
}
