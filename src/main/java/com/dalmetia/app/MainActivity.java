/*
 * The app's start: joins the update, push, poster and formal-session jobs to the Flutter engine's
 * channels and hands the activity callbacks they wait for (new intents, permission answers, the
 * installer's result, the engine's teardown) to their owners.
 */
package com.dalmetia.app;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.storage.AppUpdater;
import app.storage.FormalSessionStore;
import app.storage.PosterSaver;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

/**
 * configureFlutterEngine must run before the callbacks below, because they use appUpdater and
 * pushManager without a null check.
 */
public final class MainActivity extends FlutterActivity {
    private static final String posterChannelName = "dalmetia/poster";
    private static final String formalSessionChannelName = "dalmetia/formal_session";

    private AppUpdater appUpdater = null;
    private RechargePushManager pushManager = null;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // The engine's DartExecutor is the messenger for all four channels.
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        appUpdater = new AppUpdater(this);
        appUpdater.registerChannel(messenger);
        pushManager = new RechargePushManager(this);
        // The launch intent is handed over so a notice in it can be taken later through the push
        // channel.
        pushManager.attachToEngine(messenger, getIntent());
        new MethodChannel(messenger, posterChannelName).setMethodCallHandler((call, result) -> {
            if ("savePoster".equals(call.method)) {
                // The result goes on to PosterSaver, which answers it itself, for example with
                // poster_save_failed when the bytes are null.
                PosterSaver.INSTANCE.savePoster(this, call.argument("name"), call.argument("bytes"), result);
            } else {
                result.notImplemented();
            }
        });
        FormalSessionStore store = new FormalSessionStore(this);
        new MethodChannel(messenger, formalSessionChannelName, StandardMethodCodec.INSTANCE,
                messenger.makeBackgroundTaskQueue()).setMethodCallHandler((call, result) -> {
            try {
                if ("readSession".equals(call.method)) {
                    result.success(store.readSession());
                } else if ("writeSession".equals(call.method)) {
                    // A non-String argument throws ClassCastException, which the catch below turns
                    // into the same error.
                    store.writeSession((String) call.arguments);
                    result.success(null);
                } else if ("clear".equals(call.method)) {
                    store.clear();
                    result.success(null);
                } else {
                    result.notImplemented();
                }
            } catch (Exception e) {
                // Only a code is sent, so every failure, including refused sessions that are empty
                // or longer than 16384 characters, looks alike to Dart.
                result.error("formal_session_failed", null, null);
            }
        });
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // Intents that arrive while the activity is running go to the push manager, which turns
        // valid notice ids into "opened" events.
        pushManager.consumeIntentNotice(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code is passed on, so the push manager matches its own permission
        // request by code.
        pushManager.onRequestPermissionsResult(requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code reaches the updater, which clears its staged download when the
        // installer returns.
        appUpdater.onInstallResult(requestCode);
    }

    @Override
    public void cleanUpFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        pushManager.teardown();
    }
}
