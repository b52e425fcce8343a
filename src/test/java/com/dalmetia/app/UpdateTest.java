/*
 * Tests the update channel's install method against a local HTTPS update server. Each update is
 * built and signed by a shell script and published into a temporary folder that the server serves.
 * A good update is staged in the cache and opens the system installer, and the installer's result
 * clears the staging. Updates whose address, hash, signature or version can't be accepted, and
 * updates that are no longer published, are refused with distinct error codes. Without permission
 * to install packages, the app opens the settings screen and fetches nothing.
 */
package com.dalmetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import device.Device;
import device.UpdateServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String channel = "dalmetia/android_update";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpsServer server;
    private Dart dart;

    @Before
    public void start() throws Exception {
        Device.start();
        // The server serves the temporary folder, where publish writes each update.
        server = UpdateServer.start(folder.getRoot().toPath());
        dart = new Dart(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stop() throws Exception {
        server.stop(0);
        Device.stop();
    }

    /** Builds and publishes an update signed with the key, answering the install arguments. */
    private Map<String, Object> publish(String versionName, int versionCode, String keyStore) throws Exception {
        // The script takes the folder, the version name, the version code and the keystore to sign
        // with, and prints one JSON line describing the update.
        Process process = new ProcessBuilder("sh", "stubs/make-update.sh", folder.getRoot().getPath(),
                versionName, String.valueOf(versionCode), keyStore).start();
        String output = new String(process.getInputStream().readAllBytes()).trim();
        // A non-zero exit fails the test, with the script's error output as the message.
        assertEquals(new String(process.getErrorStream().readAllBytes()), 0, process.waitFor());
        JSONObject json = new JSONObject(output);
        Map<String, Object> arguments = new HashMap<>();
        // Only these four fields are passed on as the install arguments.
        for (String key : new String[] { "apkUrl", "versionCode", "bytes", "sha256" }) arguments.put(key, json.get(key));
        return arguments;
    }

    private File[] staged() {
        // Updates are staged in the cache's android_updates directory; a missing directory counts
        // as nothing staged.
        File[] files = new File(dart.activity.getCacheDir(), "android_updates").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void installLaunchesTheInstallerAndItsResultCleansUp() throws Exception {
        Map<String, Object> update = publish("1.4.2", 142, "target/release-key.p12");
        // A good update answers "installer", leaves one staged file and starts
        // ACTION_INSTALL_PACKAGE with a content URI.
        assertEquals("success installer", dart.call(channel, "install", update));
        assertEquals(1, staged().length);
        ShadowActivity activity = shadowOf(dart.activity);
        ShadowActivity.IntentForResult installer = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.intent.getAction());
        assertEquals("content", installer.intent.getData().getScheme());
        // While the installer is still open, a second install is refused with update_busy.
        assertEquals("error update_busy", dart.call(channel, "install", update));

        // The installer's result removes the staged file and frees the updater for another
        // install.
        activity.receiveResult(installer.intent, Activity.RESULT_OK, null);
        assertEquals(0, staged().length);
        assertEquals("success installer", dart.call(channel, "install", update));
    }

    @Test
    public void installRefusesWhatItCannotTrust() throws Exception {
        Map<String, Object> update = publish("1.4.2", 142, "target/release-key.p12");
        Map<String, Object> malformed = new HashMap<>(update);
        // An archive address on another host is refused, as is an argument that is not a map.
        malformed.put("apkUrl", "https://elsewhere.example/downloads/android/Example-Android-1.4.2-142.apk");
        assertEquals("error invalid_update", dart.call(channel, "install", malformed));
        assertEquals("error invalid_update", dart.call(channel, "install", "not a map"));
        Map<String, Object> tampered = new HashMap<>(update);
        // The first two characters of the hash are replaced with "00", so the download should not
        // match it.
        tampered.put("sha256", "00" + ((String) update.get("sha256")).substring(2));
        assertEquals("error integrity_mismatch", dart.call(channel, "install", tampered));

        // An update signed with a different keystore is refused, and so is version code 141, which
        // equals the installed one.
        Map<String, Object> foreign = publish("1.4.3", 143, "target/update-server.p12");
        assertEquals("error signature_mismatch", dart.call(channel, "install", foreign));
        Map<String, Object> old = publish("1.4.1", 141, "target/release-key.p12");
        assertEquals("error not_newer", dart.call(channel, "install", old));

        // 1.4.2 is published again before its listing is deleted.
        update = publish("1.4.2", 142, "target/release-key.p12");
        // With latest.json gone the update counts as withdrawn, and nothing is left staged.
        assertTrue(new File(folder.getRoot(), "downloads/android/latest.json").delete());
        assertEquals("error update_withdrawn", dart.call(channel, "install", update));
        assertEquals(0, staged().length);

        // Without install permission nothing is fetched: the archive is gone from the server too.
        shadowOf(dart.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertTrue(new File(folder.getRoot(), "downloads/android/Example-Android-1.4.2-142.apk").delete());
        // The answer is "permission", and the unknown-sources settings screen is opened instead of
        // the installer.
        assertEquals("success permission", dart.call(channel, "install", update));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(dart.activity).getNextStartedActivity().getAction());
    }
}
