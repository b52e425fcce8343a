/*
 * The device's part under Robolectric, which the example and the tests call before MainActivity
 * starts: FirebaseInitProvider is started as at process start, the Android Keystore stand-in is
 * registered, and the package manager holds the installed app's signer (target/release-key.p12),
 * its install permission and the system installer and unknown-sources settings screens. stop
 * clears the static state that Firebase and FileProvider keep between tests.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

public final class Device {
    public static void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dalmetia.app.firebaseinitprovider");
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[] { certificate("target/release-key.p12") });
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signingInfo;
        packageManager.setCanRequestPackageInstalls(true);
        addSystemActivity(packageManager,
                IntentFilter.create(Intent.ACTION_INSTALL_PACKAGE, "application/vnd.android.package-archive"),
                "InstallStart");
        IntentFilter settings = new IntentFilter(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        settings.addDataScheme("package");
        addSystemActivity(packageManager, settings, "UnknownSources");
    }

    public static void stop() throws Exception {
        FirebaseApp.clearInstancesForTest();
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The certificate of the only key in a PKCS12 file made by the build's keytool step. */
    private static Signature certificate(String keyStorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Paths.get(keyStorePath))) {
            keyStore.load(input, "changeit".toCharArray());
        }
        return new Signature(keyStore.getCertificate(keyStore.aliases().nextElement()).getEncoded());
    }

    private static void addSystemActivity(ShadowPackageManager packageManager, IntentFilter filter, String name)
            throws Exception {
        ComponentName component = new ComponentName("com.android.settings", "com.android.settings." + name);
        packageManager.addActivityIfNotPresent(component);
        packageManager.getInternalMutablePackageInfo("com.android.settings").applicationInfo.flags |=
                ApplicationInfo.FLAG_SYSTEM;
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(component, filter);
    }
}
