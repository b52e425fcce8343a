/*
 * Connects Firebase push registration to the Flutter channel "dalmetia/recharge_push" and keeps the
 * last known fid and an activated flag in private SharedPreferences. attachToEngine publishes the
 * instance that the messaging service reaches through getInstance and installs the call handler;
 * teardown undoes both. A target request flows from requestTarget to sendInstallationId to
 * requestFid, which waits for onFidUpdated or a 10-second timeout; at most one permission prompt
 * and one fid wait are pending at once. Notification ids from a launch intent are buffered until
 * Dart calls takeInitialNoticeId, and later ones are pushed as "opened" events.
 */
package com.dalmetia.app;

import app.storage.NumericIds;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Bridges Firebase push registration and notification ids to the Flutter
 * method channel.
 */
public final class RechargePushManager {
    private static final String channelName = "dalmetia/recharge_push";
    private static final String preferencesName = "dalmetia_recharge_push";
    private static final String fidKey = "fid";
    private static final String activatedKey = "activated";
    private static final int notificationPermissionRequestCode = 1880;
    private static final long targetTimeoutMilliseconds = 10000L;

    /**
     * Volatile so getInstance callers on other threads see the latest attach or teardown.
     */
    public static volatile RechargePushManager instance = null;
    public final Activity activity;
    public final SharedPreferences prefs;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MethodChannel channel = null;
    /**
     * False until Dart calls takeInitialNoticeId; while false, notice ids are buffered in
     * initialNoticeId and notifyDart drops its events.
     */
    public boolean dartReady = false;
    /**
     * Reply held while the notification permission dialog is open; answered in
     * onRequestPermissionsResult, deactivate or teardown.
     */
    public MethodChannel.Result pendingPermissionResult = null;
    /**
     * Reply held by requestFid until a fid arrives, the registration fails, the timeout fires, or
     * deactivate or teardown answers it with null.
     */
    public MethodChannel.Result pendingTargetResult = null;
    public String initialNoticeId = null;
    /** Bumped to invalidate in-flight fid lookups. */
    public int generation = 0;

    public static RechargePushManager getInstance() {
        return instance;
    }

    public RechargePushManager(@NonNull Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public void attachToEngine(@NonNull BinaryMessenger messenger, @Nullable Intent intent) {
        // Published before the intent is read so the messaging service can reach this instance; a
        // notice in the intent is buffered, since dartReady is false after construction or
        // teardown.
        instance = this;
        if (intent != null) consumeIntentNotice(intent);
        channel = new MethodChannel(messenger, channelName);
        channel.setMethodCallHandler((call, result) -> {
            // A null method name is answered as unimplemented, because switching on a null String
            // would throw NullPointerException.
            if (call.method == null) {
                result.notImplemented();
                return;
            }
            switch (call.method) {
                case "prepare":
                    result.success(!FirebaseApp.getApps(activity).isEmpty());
                    break;
                case "takeInitialNoticeId":
                    // Hands the buffered launch id to Dart once and clears it; from now on
                    // consumeIntentNotice sends "opened" events instead of buffering.
                    dartReady = true;
                    String id = initialNoticeId;
                    initialNoticeId = null;
                    result.success(id);
                    break;
                case "getTarget":
                    requestTarget(result);
                    break;
                case "existingTarget":
                    // Never prompts: a fid is reported only for a previously activated target
                    // whose notifications are still allowed, while restoreTarget below drops the
                    // activated check.
                    if (canNotify() && prefs.getBoolean(activatedKey, false)) {
                        sendInstallationId(result);
                    } else {
                        result.success(null);
                    }
                    break;
                case "restoreTarget":
                    if (canNotify()) {
                        sendInstallationId(result);
                    } else {
                        result.success(null);
                    }
                    break;
                case "deactivate":
                    deactivate(result);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });
    }

    public void consumeIntentNotice(@NonNull Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        String id = extras.getString("notification_id");
        if (id == null || !NumericIds.isValidSessionId(id)) return;
        // Removing the extra stops the same intent from delivering the id again if it is consumed
        // a second time.
        intent.removeExtra("notification_id");
        if (dartReady) {
            notifyDart("opened", id);
        } else {
            initialNoticeId = id;
        }
    }

    public void onRequestPermissionsResult(int requestCode) {
        // Only the code used in requestTarget is handled, and the held reply is cleared before
        // answering so it is answered at most once.
        if (requestCode != notificationPermissionRequestCode) return;
        MethodChannel.Result result = pendingPermissionResult;
        if (result == null) return;
        pendingPermissionResult = null;
        if (canNotify()) {
            sendInstallationId(result);
        } else {
            result.success(null);
        }
    }

    public void notifyDart(@NonNull String method, @Nullable String noticeId) {
        // Events are dropped, not queued, when Dart is not ready or the channel is gone; only
        // launch ids get buffering.
        activity.runOnUiThread(() -> {
            if (dartReady && channel != null) channel.invokeMethod(method, noticeId);
        });
    }

    public void onFidUpdated(@NonNull String fid) {
        activity.runOnUiThread(() -> {
            // A waiting target request takes the fid first. Otherwise the fid is stored only for
            // an activated target and only when it changed: stored "A" and new "B" saves "B" and
            // sends targetChanged, while a repeated "A" does nothing.
            if (pendingTargetResult != null) {
                completePendingTarget(fid);
                return;
            }
            if (!prefs.getBoolean(activatedKey, false)) return;
            if (fid.equals(prefs.getString(fidKey, null))) return;
            prefs.edit().putString(fidKey, fid).apply();
            notifyDart("targetChanged", null);
        });
    }

    public void teardown() {
        // Clears the instance only if it is still this one, so a newer manager already attached
        // stays published.
        if (instance == this) instance = null;
        if (channel != null) channel.setMethodCallHandler(null);
        channel = null;
        dartReady = false;
        // Pending replies are answered with null so Dart calls do not stay waiting; the generation
        // bump makes in-flight sendInstallationId callbacks reply null too.
        if (pendingPermissionResult != null) pendingPermissionResult.success(null);
        pendingPermissionResult = null;
        completePendingTarget(null);
        generation += 1;
    }

    public boolean canNotify() {
        // Requires NotificationManagerCompat.from(activity).areNotificationsEnabled() to be true, and on API 33 and above also the
        // POST_NOTIFICATIONS runtime grant; earlier versions need no such grant.
        if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /** Replies to the pending target request, storing the fid when it can be used. */
    public void completePendingTarget(@Nullable String fid) {
        MethodChannel.Result result = pendingTargetResult;
        if (result == null) return;
        // Cleared before replying, so a later onFidUpdated, failed registration or timeout finds
        // nothing and the reply is sent only once.
        pendingTargetResult = null;
        if (fid != null && canNotify()) {
            prefs.edit().putString(fidKey, fid).putBoolean(activatedKey, true).apply();
            result.success(Collections.singletonMap("fid", fid));
        } else {
            result.success(null);
        }
    }

    public void deactivate(@NonNull MethodChannel.Result result) {
        generation += 1;
        if (pendingPermissionResult != null) pendingPermissionResult.success(null);
        pendingPermissionResult = null;
        // Read before completePendingTarget clears the pending reply and before the preferences
        // are wiped, either of which would turn it false.
        boolean hasTarget = prefs.getBoolean(activatedKey, false) || pendingTargetResult != null;
        completePendingTarget(null);
        // Wipes both the stored fid and the activated flag.
        prefs.edit().clear().apply();
        initialNoticeId = null;
        if (!hasTarget || FirebaseApp.getApps(activity).isEmpty()) {
            result.success(null);
            return;
        }
        // The reply waits for the task from deleteToken to finish and is null whatever its outcome.
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> result.success(null));
    }

    public void requestTarget(@NonNull MethodChannel.Result result) {
        // Three outcomes: if already allowed, the fid is sent; a missing API 33 grant opens the
        // dialog, with a second caller answered null while one is open; any other refusal, such as
        // the areNotificationsEnabled check failing, answers null.
        if (canNotify()) {
            sendInstallationId(result);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            if (pendingPermissionResult == null) {
                pendingPermissionResult = result;
                activity.requestPermissions(
                        new String[] { Manifest.permission.POST_NOTIFICATIONS },
                        notificationPermissionRequestCode);
            } else {
                result.success(null);
            }
            return;
        }
        result.success(null);
    }

    public void sendInstallationId(@NonNull MethodChannel.Result result) {
        // Captured so that a deactivate or teardown during the lookup makes the callback answer
        // null instead of a fid.
        int gen = generation;
        List<FirebaseApp> apps = FirebaseApp.getApps(activity);
        // Only the first entry of FirebaseApp.getApps(activity) is used; an empty list answers null.
        FirebaseApp app = apps.isEmpty() ? null : apps.get(0);
        if (app == null) {
            result.success(null);
            return;
        }
        FirebaseInstallations.getInstance(app).getId().addOnSuccessListener(fid -> {
            if (generation != gen || !canNotify()) {
                result.success(null);
            } else if (prefs.getBoolean(activatedKey, false)
                    && Objects.equals(fid, prefs.getString(fidKey, null))) {
                result.success(Collections.singletonMap("fid", fid));
            } else {
                requestFid(result);
            }
        }).addOnFailureListener(e -> result.success(null));
    }

    /**
     * Waits for the fid to arrive through {@link #onFidUpdated}; a failed
     * registration task or the timeout replies with null.
     */
    public void requestFid(@NonNull MethodChannel.Result result) {
        // Only one wait at a time; a second caller is answered null at once rather than replacing
        // the first.
        if (pendingTargetResult != null) {
            result.success(null);
            return;
        }
        pendingTargetResult = result;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(registration -> {
            // The identity check keeps this callback, and the timeout below, from answering a
            // later request: if A was already answered and B now waits, A's callbacks see B and
            // leave it.
            if (!registration.isSuccessful() && pendingTargetResult == result) completePendingTarget(null);
        });
        mainHandler.postDelayed(() -> {
            if (pendingTargetResult == result) completePendingTarget(null);
        }, targetTimeoutMilliseconds);
    }
}
