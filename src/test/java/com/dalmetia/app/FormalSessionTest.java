/*
 * Tests the formal-session channel end to end through the activity. A session written through the
 * channel can be read back and cleared. A stored file that has been cut short or altered reads as
 * null and is deleted. Writes that are empty or longer than 16384 characters are refused, and
 * losing the keystore key makes the stored session unreadable.
 */
package com.dalmetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import device.Device;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormalSessionTest {
    private static final String channel = "dalmetia/formal_session";
    private Dart dart;
    private File file;

    @Before
    public void start() throws Exception {
        Device.start();
        dart = new Dart(new Intent(Intent.ACTION_MAIN));
        // The stored session lives in the no-backup directory under the name "formal-session".
        file = new File(dart.activity.getNoBackupFilesDir(), "formal-session");
    }

    @After
    public void stop() throws Exception {
        Device.stop();
    }

    @Test
    public void writeReadAndClear() {
        assertEquals("success null", dart.call(channel, "writeSession", "first"));
        assertEquals("success null", dart.call(channel, "writeSession", "second"));
        // The second write replaces the first.
        assertEquals("success second", dart.call(channel, "readSession", null));
        assertEquals("success null", dart.call(channel, "clear", null));
        assertEquals("success null", dart.call(channel, "readSession", null));
    }

    /** Writes a session, spoils the stored envelope, and reads again. */
    private void assertSpoiledEnvelopeIsDropped(int length, int index) throws Exception {
        dart.call(channel, "writeSession", "session");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A negative length keeps the file's full length; otherwise Arrays.copyOf cuts the file to
        // that length, or pads it with zeros.
        byte[] spoiled = Arrays.copyOf(bytes, length < 0 ? bytes.length : length);
        // Flipping the lowest bit of one byte leaves the length intact but changes the content.
        if (index >= 0) spoiled[index] ^= 1;
        Files.write(file.toPath(), spoiled);
        assertEquals("success null", dart.call(channel, "readSession", null));
        // A file that cannot be read must be deleted, not left behind.
        assertFalse(file.exists());
    }

    @Test
    public void unreadableEnvelopesAndRefusedSessions() throws Exception {
        // The three cases: cut to 28 bytes, the bit flipped at byte 0, and the bit flipped at byte
        // 20.
        assertSpoiledEnvelopeIsDropped(28, -1);
        assertSpoiledEnvelopeIsDropped(-1, 0);
        assertSpoiledEnvelopeIsDropped(-1, 20);

        assertEquals("error formal_session_failed", dart.call(channel, "writeSession", ""));
        // 16384 characters is the limit: 16385 is refused, while 16384 is accepted below.
        assertEquals("error formal_session_failed", dart.call(channel, "writeSession", "x".repeat(16385)));
        assertFalse(file.exists());
        assertEquals("success null", dart.call(channel, "writeSession", "x".repeat(16384)));

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // With this keystore entry gone, the stored file cannot be opened, so the read answers
        // null and removes the file.
        keyStore.deleteEntry("dalmetia.formal-session.v1");
        assertEquals("success null", dart.call(channel, "readSession", null));
        assertFalse(file.exists());
    }
}
