/*
 * Stand-in of the device's media scanner, whose answer Robolectric never gives: each scanned file
 * that exists is added to the MediaStore images and its uri handed to the callback, a missing one
 * gets null; the callback runs on the scanner's own thread, as the device's binder thread does.
 */
package device;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        new Thread(() -> {
            for (int i = 0; i < paths.length; i++) {
                Uri uri = null;
                if (new File(paths[i]).isFile()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(paths[i]).getName());
                    values.put(MediaStore.Images.Media.MIME_TYPE, mimeTypes[i]);
                    uri = context.getContentResolver().insert(
                            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                }
                callback.onScanCompleted(paths[i], uri);
            }
        }, "media-scanner").start();
    }
}
