/*
 * Stand-in of the Flutter engine's DartExecutor, the messenger between the Dart side and the
 * channel handlers. callFromDart delivers a call to the handler of its channel on the task queue
 * the channel was given (the main looper without one) and hands the handler's answer to the
 * caller; events sent by the Android side go to the Dart side's listener.
 */
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

public final class DartExecutor implements BinaryMessenger {
    private static final class BackgroundTaskQueue implements TaskQueue {
        final Executor executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "flutter-background");
            thread.setDaemon(true);
            return thread;
        });
    }

    private static final class Registration {
        final MethodChannel.MethodCallHandler handler;
        final Executor executor;

        Registration(MethodChannel.MethodCallHandler handler, Executor executor) {
            this.handler = handler;
            this.executor = executor;
        }
    }

    private final Handler platformThread = new Handler(Looper.getMainLooper());
    private final Map<String, Registration> handlers = new ConcurrentHashMap<>();
    /** The Dart side's receiver of events: the channel name and the call. */
    public volatile BiConsumer<String, MethodCall> dartListener = (channel, call) -> {};

    @Override
    public TaskQueue makeBackgroundTaskQueue() {
        return new BackgroundTaskQueue();
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue taskQueue) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, new Registration(handler,
                    taskQueue == null ? platformThread::post : ((BackgroundTaskQueue) taskQueue).executor));
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        dartListener.accept(channel, call);
    }

    /** A call from the Dart side; a channel without a handler answers notImplemented. */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result reply) {
        Registration registration = handlers.get(channel);
        if (registration == null) {
            reply.notImplemented();
            return;
        }
        registration.executor.execute(() -> registration.handler.onMethodCall(call, reply));
    }
}
