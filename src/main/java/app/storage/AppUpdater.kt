/*
 * Runs an in-app self-update for a Flutter host over a method channel: Dart asks for the installed
 * version code or requests an install of a newer APK. An install request is parsed and validated,
 * then downloaded into the cache and checked against its declared size, SHA-256, package name,
 * version and signers. The update is then confirmed against a remote JSON manifest before the
 * system installer is launched on the main thread. One AtomicBoolean lets only one install run at
 * a time, and it stays set until the install result comes back or an error path clears it.
 */
package app.storage

import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.format.DateUtils
import android.system.Os

import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle

import com.dalmetia.app.MainActivity

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * Holds the hosting activity, which is used for package queries, the cache directory, lifecycle
 * checks and for starting the installer or settings screens.
 */
class AppUpdater(private val activity: MainActivity) {
    /**
     * Carries a short error code that is passed back to Dart unchanged as the channel error code.
     */
    class UpdateException(val code: String) : Exception()

    /**
     * Validated install arguments; sha256 holds the 32 raw digest bytes, not hex text.
     */
    data class UpdateRequest(
        val url: URL,
        val versionName: String,
        val versionCode: Long,
        val bytes: Long,
        val sha256: ByteArray,
    )

    /**
     * Channel calls run on a background task queue, so work that touches the activity is posted
     * through this handler to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Install guard. It is set by handleInstall and cleared on every failure path, on the
     * permission path, or in onInstallResult once the installer has been launched.
     */
    private val installing = AtomicBoolean(false)
    /**
     * The staged APK that the installer is reading. It is set only after startActivityForResult
     * succeeds, and it is consumed by onInstallResult.
     */
    private var pendingFile: File? = null

    /**
     * The background task queue keeps downloads and manifest requests off the platform thread.
     */
    fun registerChannel(messenger: BinaryMessenger) {
        MethodChannel(
            messenger,
            "dalmetia/android_update",
            StandardMethodCodec.INSTANCE,
            messenger.makeBackgroundTaskQueue(),
        ).setMethodCallHandler(::handleMethodCall)
    }

    /**
     * Ignores every value except 7010, which is the request code that launchInstaller passes to
     * startActivityForResult. Cleanup runs whatever the outcome of the install: the read grant on
     * the content URI is revoked, the APK is deleted and the guard is reopened.
     */
    fun onInstallResult(resultCode: Int) {
        if (resultCode != 7010) return
        val file = pendingFile ?: return
        pendingFile = null
        activity.revokeUriPermission(getApkUri(file), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        file.delete()
        installing.set(false)
    }

    /**
     * Any failure while reading the package info is reported as update_failed. Otherwise the
     * version is returned as a Long.
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "versionCode" -> {
                val versionCode = try {
                    getVersionCode(getInstalledPackageInfo(0))
                } catch (ignored: Exception) {
                    result.error("update_failed", null, null)
                    return
                }
                result.success(versionCode)
            }
            "install" -> handleInstall(call.arguments, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Runs on the background queue, then hands over to launchInstallOrPermission on the main
     * thread. Once the post succeeds, the posted block owns the staged file, the guard and the
     * reply.
     */
    private fun handleInstall(arguments: Any?, result: MethodChannel.Result) {
        // A second request while one is running gets update_busy and changes nothing.
        if (!installing.compareAndSet(false, true)) {
            result.error("update_busy", null, null)
            return
        }
        var staged: File? = null
        try {
            val request = parseUpdateRequest(arguments)
            // Signature flags are requested here so that verifyApk can compare this package's
            // signers with the downloaded archive.
            val currentApp = getInstalledPackageInfo(getSignatureFlags())
            // Equal or older version codes are rejected before any network traffic.
            if (request.versionCode <= getVersionCode(currentApp)) fail("not_newer")
            // Without install permission nothing is downloaded; the prompt then opens the settings screen.
            if (canInstallUnknownSources()) {
                staged = stageUpdate(request, currentApp)
                verifyRemoteManifest(request)
            }
            val posted = mainHandler.post {
                launchInstallOrPermission(staged, result)
            }
            // post returns false when the main looper cannot take the message. The catch below
            // then cleans up, because no posted block will run.
            if (!posted) fail("activity_unavailable")
        } catch (exception: UpdateException) {
            result.error(exception.code, null, null)
            staged?.delete()
            installing.set(false)
        } catch (ignored: Exception) {
            result.error("update_failed", null, null)
            staged?.delete()
            installing.set(false)
        }
    }

    /**
     * Any missing field or wrong type becomes invalid_update. The numbers go through asLong,
     * because the standard codec delivers small integers as Int and larger ones as Long.
     */
    private fun parseUpdateRequest(arguments: Any?): UpdateRequest {
        val values = arguments as? Map<*, *> ?: fail("invalid_update")
        val rawUrl = values["apkUrl"] as? String ?: fail("invalid_update")
        val versionCode = values["versionCode"].asLong() ?: fail("invalid_update")
        val bytes = values["bytes"].asLong() ?: fail("invalid_update")
        val sha256 = values["sha256"] as? String ?: fail("invalid_update")
        // The size must be between 1 and 536,870,912 bytes, and the hash must be exactly 64 hex
        // characters, which hexToBytes relies on.
        if (versionCode <= 0 || bytes !in 1..536_870_912L || !sha256Pattern.matches(sha256)) {
            fail("invalid_update")
        }
        // The APK has to live on the update origin and its file name has to carry the requested version code.
        val path = rawUrl.removePrefix("https://updates.example")
        // For example, a path ending in -1.4.2-142.apk yields versionName 1.4.2 and code 142. The
        // code must then equal versionCode.toString(), so "0142" does not match 142.
        val match = apkNamePattern.matchEntire(path) ?: fail("invalid_update")
        val (versionName, matchedCode) = match.destructured
        // removePrefix returns the input unchanged when the prefix is absent. A bare
        // "/downloads/android/…apk" would still match the pattern, but fails this equality check.
        if (rawUrl != "https://updates.example" + path || matchedCode != versionCode.toString()) {
            fail("invalid_update")
        }
        return UpdateRequest(URL(rawUrl), versionName, versionCode, bytes, sha256.hexToBytes())
    }

    /**
     * Downloads into a staging directory and moves the file into the directory the installer reads
     * from only after every check has passed.
     */
    private fun stageUpdate(request: UpdateRequest, currentApp: PackageInfo): File {
        val stagingDir = createCacheDir("android_update_staging")
        val updateDir = createCacheDir("android_updates")
        // Drop leftovers older than one day.
        val expiration = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS
        for (directory in listOf(stagingDir, updateDir)) {
            directory.listFiles()?.forEach { if (it.isFile && it.lastModified() < expiration) it.delete() }
        }
        // The random temp name also becomes the final file name in updateDir.
        val temporary = File.createTempFile("update-", ".apk", stagingDir)
        return try {
            downloadApk(request, temporary)
            verifyApk(request, temporary, currentApp)
            val destination = File(updateDir, temporary.name)
            // A rename within the same cache filesystem, so the installer never sees a partly
            // written file.
            Os.rename(temporary.absolutePath, destination.absolutePath)
            destination
        } finally {
            // After a successful rename this delete finds nothing. On any failure it removes the
            // partial or rejected download.
            temporary.delete()
        }
    }

    /**
     * Failures thrown by fail keep their code. Every other exception, such as an I/O error,
     * becomes download_failed.
     */
    private fun downloadApk(request: UpdateRequest, destination: File) {
        val connection = request.url.openConnection() as HttpURLConnection
        val deadline = SystemClock.elapsedRealtime() + 600_000L
        try {
            // With redirects disabled, any 3xx response fails the HTTP_OK check below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            // Asking for no compression keeps the received bytes equal to the file bytes, so the
            // size and hash checks apply to the APK itself.
            connection.setRequestProperty("Accept-Encoding", "identity")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) fail("download_failed")
            if (connection.contentEncoding?.equals("identity", true) == false) fail("download_failed")
            // The header is optional, but when it is present it must equal the expected size
            // exactly.
            connection.getHeaderField("Content-Length")?.let {
                if (it.toLongOrNull() != request.bytes) fail("integrity_mismatch")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var written = 0L
            connection.inputStream.use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // The whole body must arrive within 600,000 ms (ten minutes) of opening
                        // the connection, on top of the per-read timeout.
                        if (SystemClock.elapsedRealtime() > deadline) fail("download_failed")
                        val length = input.read(buffer)
                        if (length < 0) break
                        written += length
                        // The download stops as soon as it goes past the declared size, instead of
                        // writing an oversized file.
                        if (written > request.bytes) fail("integrity_mismatch")
                        digest.update(buffer, 0, length)
                        output.write(buffer, 0, length)
                    }
                }
            }
            // MessageDigest.isEqual compares the digests in constant time. The length is checked
            // too, so a short body also fails.
            if (written != request.bytes || !MessageDigest.isEqual(digest.digest(), request.sha256)) {
                fail("integrity_mismatch")
            }
        } catch (exception: UpdateException) {
            // Rethrown so that the generic catch below does not turn integrity_mismatch into
            // download_failed.
            throw exception
        } catch (ignored: Exception) {
            fail("download_failed")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Always replies to result exactly once, with "installer", "permission" or an error code.
     */
    private fun launchInstallOrPermission(staged: File?, result: MethodChannel.Result) {
        try {
            // The installer and settings screens are only started from a resumed activity.
            // Otherwise the staged file is deleted and the guard is cleared.
            if (activity.isFinishing || activity.isDestroyed ||
                !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                fail("activity_unavailable")
            }
            // The permission is checked again because it may have been revoked while the download
            // ran. staged is null when handleInstall found the permission missing.
            if (staged != null && canInstallUnknownSources()) {
                launchInstaller(staged)
                result.success("installer")
            } else {
                staged?.delete()
                openUnknownSourcesSettings()
                installing.set(false)
                result.success("permission")
            }
        } catch (exception: UpdateException) {
            staged?.delete()
            installing.set(false)
            result.error(exception.code, null, null)
        } catch (ignored: Exception) {
            staged?.delete()
            installing.set(false)
            result.error("update_failed", null, null)
        }
    }

    /**
     * The read grant on the content URI lets the installer open a file in this app's private
     * cache.
     */
    private fun launchInstaller(file: File) {
        val uri = getApkUri(file)
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            clipData = ClipData.newRawUri("Example update", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Requests a result, so that onInstallResult receives the request code 7010 when the
            // installer returns.
            putExtra(Intent.EXTRA_RETURN_RESULT, true)
        }
        intent.requireResolvable("installer_unavailable")
        try {
            activity.startActivityForResult(intent, 7010)
        } catch (ignored: Exception) {
            fail("installer_unavailable")
        }
        // Reached only if the launch succeeded. On failure launchInstallOrPermission deletes the
        // file, and onInstallResult is never expected to handle it.
        pendingFile = file
    }

    /**
     * From Android O the settings screen is the per-app install-permission page for this package.
     * Earlier versions open the general security settings.
     */
    private fun openUnknownSourcesSettings() {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.fromParts("package", activity.packageName, null),
            )
        } else Intent(Settings.ACTION_SECURITY_SETTINGS)
        intent.requireResolvable("permission_unavailable")
        try {
            activity.startActivity(intent)
        } catch (ignored: Exception) {
            fail("permission_unavailable")
        }
    }

    // The published manifest has to describe exactly the requested update, otherwise it was withdrawn.
    private fun verifyRemoteManifest(request: UpdateRequest) {
        // Called only after the APK has passed verification, so an update that was removed from
        // the manifest in the meantime is still refused.
        val connection = URL("https://updates.example/downloads/android/latest.json").openConnection() as HttpURLConnection
        // The whole manifest exchange has a 5,000 ms budget, checked while reading and once more
        // after reading.
        val deadline = SystemClock.elapsedRealtime() + 5_000L
        try {
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Cache-Control", "no-cache, no-store")
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> Unit
                // A manifest that is missing or gone means the update was withdrawn, which is
                // reported separately from transport errors.
                HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_GONE ->
                    fail("update_withdrawn")
                else -> fail("update_failed")
            }
            if (connection.contentEncoding?.equals("identity", true) == false) fail("update_failed")
            connection.getHeaderField("Content-Length")?.let {
                // A missing or non-numeric header value is treated as null, which lies outside the
                // range and fails.
                if (it.toLongOrNull() !in 1L..16_384L) fail("update_failed")
            }
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(4 * 1024)
                while (true) {
                    if (SystemClock.elapsedRealtime() >= deadline) fail("update_failed")
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Caps the body at 16,384 bytes even when the server sent no Content-Length.
                    if (output.size() + read > 16_384) fail("update_failed")
                    output.write(buffer, 0, read)
                }
            }
            if (SystemClock.elapsedRealtime() >= deadline) fail("update_failed")
            // Invalid UTF-8 throws an exception, which becomes update_failed.
            val manifest = JSONObject(output.toByteArray().decodeToString(throwOnInvalidSequence = true))
            // Every field must match the request exactly. A JSON number that is not an Int or Long
            // turns into null through asLong, and so counts as withdrawn.
            if (manifest.opt("packageName") != activity.packageName ||
                manifest.opt("apkUrl") != request.url.toExternalForm() ||
                manifest.opt("versionName") != request.versionName ||
                manifest.opt("versionCode").asLong() != request.versionCode ||
                manifest.opt("bytes").asLong() != request.bytes
            ) fail("update_withdrawn")
            val manifestHash = manifest.opt("sha256") as? String ?: fail("update_withdrawn")
            if (!sha256Pattern.matches(manifestHash) ||
                !MessageDigest.isEqual(manifestHash.hexToBytes(), request.sha256)
            ) fail("update_withdrawn")
        } catch (exception: UpdateException) {
            throw exception
        } catch (ignored: Exception) {
            fail("update_failed")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads the metadata and signers of the downloaded archive without installing it. A null
     * result or an exception becomes invalid_apk.
     */
    private fun verifyApk(request: UpdateRequest, file: File, currentApp: PackageInfo) {
        val archive = try {
            activity.packageManager.getPackageArchiveInfo(file.absolutePath, getSignatureFlags())
        } catch (ignored: Exception) {
            null
        } ?: fail("invalid_apk")
        if (archive.packageName != activity.packageName ||
            getVersionCode(archive) != request.versionCode ||
            archive.versionName != request.versionName
        ) fail("invalid_apk")
        val existingSigners = currentApp.signers()
        // The signer sets must be equal. An empty set for the installed app always fails, so a
        // missing signing info can never pass as a match.
        if (existingSigners.isEmpty() || existingSigners != archive.signers()) {
            fail("signature_mismatch")
        }
    }

    private fun getInstalledPackageInfo(flags: Int): PackageInfo =
        activity.packageManager.getPackageInfo(activity.packageName, flags)

    /**
     * Picks the flag that matches the fields signers() reads on the current API level.
     */
    private fun getSignatureFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    private fun getVersionCode(packageInfo: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
        else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()

    @Suppress("DEPRECATION")
    private fun PackageInfo.signers(): Set<Signature> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            /**
             * Only the signers of the current APK contents are compared. Past signers from key
             * rotation history are not included.
             */
            signingInfo?.apkContentsSigners?.toSet() ?: emptySet()
        else signatures?.toSet() ?: emptySet()

    /**
     * From Android O this is the app's own install permission. Before that it is the global
     * setting, which is read as 0 when absent.
     */
    private fun canInstallUnknownSources(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.packageManager.canRequestPackageInstalls()
        } else {
            Settings.Secure.getInt(
                activity.contentResolver,
                Settings.Secure.INSTALL_NON_MARKET_APPS,
                0,
            ) == 1
        }

    /**
     * Failing to create the directory is reported as download_failed.
     */
    private fun createCacheDir(name: String): File =
        File(activity.cacheDir, name).also {
            if (!it.isDirectory && !it.mkdirs()) fail("download_failed")
        }

    /**
     * The authority must belong to a FileProvider configured for this app whose paths cover the
     * update directory. Otherwise FileProvider throws an exception.
     */
    private fun getApkUri(file: File): Uri =
        FileProvider.getUriForFile(activity, activity.packageName + ".android_update_files", file)

    // Pins the intent to the first matching system activity.
    private fun Intent.requireResolvable(code: String) {
        // When no system activity resolves, the caller's error code is thrown, which is
        // installer_unavailable or permission_unavailable.
        val target = activity.packageManager.queryIntentActivities(
            this,
            PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_SYSTEM_ONLY,
        ).firstOrNull()?.activityInfo ?: fail(code)
        component = ComponentName(target.packageName, target.name)
    }

    private fun fail(code: String): Nothing = throw UpdateException(code)
    /**
     * Any other type, including Double or String, yields null, which callers treat as invalid or
     * mismatched.
     */
    private fun Any?.asLong(): Long? = when (this) {
        is Int -> toLong()
        is Long -> this
        else -> null
    }

    /**
     * Assumes 64 hex characters, checked by sha256Pattern before each call. For example, "0aff…"
     * gives 0x0A and then 0xFF, which is stored as the byte -1.
     */
    private fun String.hexToBytes(): ByteArray =
        ByteArray(32) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private companion object {
        /**
         * Group 1 is the dotted version name and group 2 the version code, and matchEntire
         * requires the whole path to match.
         */
        val apkNamePattern =
            Regex("/downloads/android/Example-Android-([0-9]+\\.[0-9]+\\.[0-9]+)-([0-9]+)\\.apk")
        val sha256Pattern = Regex("[0-9a-fA-F]{64}")
    }
}
