/*
 * Tests the poster channel through the activity. Saved posters should appear as published
 * MediaStore image entries holding exactly the sent bytes. A failed write should leave no entry,
 * and unknown methods are not implemented. With the SDK level lowered to P, saving should need the
 * storage permission and then write a plain file under the public pictures directory.
 */
package com.dalmetia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import device.Device;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PosterTest {
    private static final String channel = "dalmetia/poster";
    private Dart dart;

    @Before
    public void start() throws Exception {
        Device.start();
        dart = new Dart(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stop() throws Exception {
        Device.stop();
    }

    /**
     * The keys match the ones the activity's handler reads with call.argument.
     */
    private static Map<String, Object> poster(String name, byte[] bytes) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("name", name);
        arguments.put("bytes", bytes);
        return arguments;
    }

    /** Each image entry as "name pending" with its bytes. */
    private Map<String, byte[]> images() throws Exception {
        ContentResolver resolver = dart.activity.getContentResolver();
        Map<String, byte[]> images = new HashMap<>();
        // Queries the primary external volume for each image's id, display name and pending flag.
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.IS_PENDING }, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                try (InputStream input = resolver.openInputStream(ContentUris.withAppendedId(
                        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cursor.getLong(0)))) {
                    // A pending flag of 0 means the entry is published, so a finished save is
                    // keyed like "first.png 0".
                    images.put(cursor.getString(1) + " " + cursor.getInt(2), input.readAllBytes());
                }
            }
        }
        return images;
    }

    @Test
    public void savePosterPublishesEachImage() throws Exception {
        assertEquals("success null", dart.call(channel, "savePoster", poster("first.png", new byte[] { 1, 2 })));
        assertEquals("success null", dart.call(channel, "savePoster", poster("second.png", new byte[] { 3 })));
        Map<String, byte[]> images = images();
        // Exactly two entries, so each save adds one and nothing else is left.
        assertEquals(2, images.size());
        assertArrayEquals(new byte[] { 1, 2 }, images.get("first.png 0"));
        assertArrayEquals(new byte[] { 3 }, images.get("second.png 0"));
    }

    @Test
    public void failedWriteLeavesNoEntry() throws Exception {
        // Null bytes make the save fail, and the following check shows no half-written entry
        // remains.
        assertEquals("error poster_save_failed", dart.call(channel, "savePoster", poster("broken.png", null)));
        assertEquals(0, images().size());
        assertEquals("not implemented", dart.call(channel, "deletePoster", null));
        // Before Q the write needs the storage permission.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertEquals("error storage_permission_required",
                    dart.call(channel, "savePoster", poster("old.png", new byte[] { 1 })));
            // With it the file is written and the scanner's answer goes back on the main thread.
            shadowOf(dart.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // send is used instead of call so the Reply can be checked for the thread that
            // answered.
            Dart.Reply reply = dart.send(channel, "savePoster", poster("old.png", new byte[] { 1 }));
            assertEquals("success null", reply.await());
            // Reply.thread is set in success, so this shows the answer was given on the main
            // looper's thread.
            assertEquals(Looper.getMainLooper().getThread(), reply.thread);
            // On P the poster goes to the DALMETIA folder under public Pictures; only the count
            // and the content are checked, not the file name.
            File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DALMETIA").listFiles();
            assertEquals(1, files.length);
            assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(files[0].toPath()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }
}
