/*
 * Plays the Dart side of MainActivity's channels in tests. The constructor builds the activity
 * through Robolectric with the given launch intent, then records every call the app sends to Dart.
 * send passes a call in through the engine's DartExecutor, and Reply collects the answer, which
 * call waits for by running the main looper.
 */
package com.dalmetia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The Dart side of the app's channels for the example and the tests: sends calls, keeps events. */
final class Dart {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final List<String> events = new ArrayList<>();

    Dart(Intent launchIntent) {
        controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        activity = controller.get();
        // Each event is kept as "channel method arguments", which is the form the push tests
        // compare against, for example "dalmetia/recharge_push opened 5678".
        messenger().dartListener = (channel, call) -> events.add(channel + " " + call.method + " " + call.arguments);
    }

    DartExecutor messenger() {
        // Read through the activity on each use rather than kept in a field.
        return activity.getFlutterEngine().getDartExecutor();
    }

    /** Sends a call; the reply comes as the main looper runs. */
    Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger().callFromDart(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    String call(String channel, String method, Object arguments) {
        return send(channel, method, arguments).await();
    }

    static final class Reply implements MethodChannel.Result {
        /**
         * The fields are volatile because some handlers answer on a background thread while the
         * test thread polls in await.
         */
        volatile String text;
        volatile Object value;
        volatile Thread thread;

        @Override
        public void success(Object result) {
            value = result;
            thread = Thread.currentThread();
            // text is written last, so once await sees it, value and thread are also visible.
            text = "success " + result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Only the error code is kept, so tests compare strings such as "error update_busy".
            text = "error " + errorCode;
        }

        @Override
        public void notImplemented() {
            text = "not implemented";
        }

        /** Runs the main looper until the reply has come, for at most 30 seconds. */
        String await() {
            long deadline = System.currentTimeMillis() + 30_000;
            // On timeout the loop ends and await returns null.
            while (text == null && System.currentTimeMillis() < deadline) {
                // Replies posted to the main thread only arrive when its looper runs; the yield
                // gives background threads time to answer.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.yield();
            }
            return text;
        }
    }
}
