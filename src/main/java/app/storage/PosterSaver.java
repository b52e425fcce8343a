/*
 * Saves PNG bytes into Pictures/DALMETIA and reports the outcome through a MethodChannel.Result. From
 * Android Q onward it inserts a pending MediaStore entry, writes to it, then publishes it. Before
 * Q it needs WRITE_EXTERNAL_STORAGE, writes a file directly and reports from the media scanner's
 * callback. Every failure is mapped to an error code.
 */
package app.storage;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

public final class PosterSaver {
  public static final PosterSaver INSTANCE = new PosterSaver();

  public static void onMediaScanned(final File output, final MethodChannel.Result result,
      final String ignored, final Uri uri) {
    // A null uri means the scan did not index the file, so the file is removed rather than left
    // unlisted.
    if (uri == null) {
      // delete the file if scanning fails
      output.delete();
      result.error("poster_save_failed", null, null);
    } else {
      result.success(null);
    }
  }

  public void savePoster(Context context, String name, byte[] bytes,
      MethodChannel.Result result) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        saveToMediaStore(context, name, bytes);
        // On this path success is reported synchronously; the older path reports later from the
        // scan callback.
        result.success(null);
      } else if (context.checkSelfPermission(
          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        result.error("storage_permission_required", null, null);
      } else {
        saveToPictures(context, name, bytes, result);
      }
    } catch (final Exception e) {
      // Every exception is mapped to one code and its details are discarded.
      result.error("poster_save_failed", null, null);
    }
  }

  public void saveToMediaStore(final Context context, final String name,
      final byte[] bytes) throws IOException {
    final var resolver = context.getContentResolver();
    final var values = new ContentValues();
    values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
    values.put(MediaStore.Images.Media.RELATIVE_PATH,
        Environment.DIRECTORY_PICTURES + "/DALMETIA");
    // A pending entry is hidden from other apps until IS_PENDING is cleared below.
    values.put(MediaStore.Images.Media.IS_PENDING, 1);

    final var uri = resolver.insert(
      MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
      values);
    if (uri == null) {
      throw new IllegalStateException("Required value was null.");
    }
    try {
      try (OutputStream output = resolver.openOutputStream(uri, "w")) {
        if (output == null) {
          throw new IllegalStateException("Required value was null.");
        }
        output.write(bytes);
      }

      final var ready = new ContentValues();
      ready.put(MediaStore.Images.Media.IS_PENDING, 0);
      // Anything other than exactly one updated row counts as failure, so the pending entry is
      // removed.
      if (resolver.update(uri, ready, null, null) != 1) {
        throw new IllegalStateException("Check failed.");
      }
    } catch (Exception e) {
      // best-effort removal of the pending entry; the original failure is rethrown
      try {
        // Deletion errors are ignored so that the exception from the write or update is the one
        // thrown.
        resolver.delete(uri, null, null);
      } catch (Throwable ignored) {
      }
      throw e;
    }
  }

  public void saveToPictures(final Context context, final String name,
      final byte[] bytes, MethodChannel.Result result) throws IOException {
    final var picturesDir = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_PICTURES);
    final var outputDir = new File(picturesDir, "DALMETIA");
    if (!outputDir.isDirectory() && !outputDir.mkdirs()) {
      throw new IllegalStateException("Check failed.");
    }

    var extension = ".png";
    // createTempFile adds random characters between prefix and suffix, so an existing poster is
    // never overwritten.
    final var output = File.createTempFile(StringsKt.removeSuffix(name, extension) + "-",
        extension, outputDir);
    try {
      FilesKt.writeBytes(output, bytes);
      MediaScannerConnection.scanFile(
        context,
        new String[]{ output.getPath() },
        new String[]{ "image/png" },
        // The scanner calls back on a binder thread; the channel's reply must go on the main one.
        (path, uri) -> new Handler(Looper.getMainLooper()).post(
            () -> PosterSaver.onMediaScanned(output, result, path, uri)));
    } catch (Exception e) {
      // If the write or the scan request fails, the file is removed and savePoster reports the
      // error.
      output.delete();
      throw e;
    }
  }
}
