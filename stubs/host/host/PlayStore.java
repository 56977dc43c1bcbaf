/*
 * Stand-in for the Play Store, a program of the device that Robolectric lacks. install() puts its
 * package on the device and its install-referrer service, bound as the Play Store's, answers with
 * the referrer and the times that install was given.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.RuntimeEnvironment;

public class PlayStore {
    public static final String PACKAGE = "com.android.vending";
    /** The referrer the Play Store gives an install from its own listing. */
    public static final String ORGANIC = "utm_source=google-play&utm_medium=organic";

    public static void install(String referrer, long clickSeconds, long installBeginSeconds) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = PACKAGE;
        // The first version with the install-referrer service.
        playStore.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(playStore);
        ComponentName service = new ComponentName(PACKAGE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.packageName = service.getPackageName();
        serviceInfo.name = service.getClassName();
        serviceInfo.applicationInfo = playStore.applicationInfo;
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = serviceInfo;
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolved);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service,
                new ReferrerService(referrer, clickSeconds, installBeginSeconds));
    }

    static class ReferrerService extends IGetInstallReferrerService.Stub {
        private final String mReferrer;
        private final long mClickSeconds;
        private final long mInstallBeginSeconds;

        ReferrerService(String referrer, long clickSeconds, long installBeginSeconds) {
            mReferrer = referrer;
            mClickSeconds = clickSeconds;
            mInstallBeginSeconds = installBeginSeconds;
        }

        @Override
        public Bundle c(Bundle request) {
            Bundle details = new Bundle();
            details.putString("install_referrer", mReferrer);
            details.putLong("referrer_click_timestamp_seconds", mClickSeconds);
            details.putLong("install_begin_timestamp_seconds", mInstallBeginSeconds);
            details.putBoolean("google_play_instant", false);
            return details;
        }
    }
}
