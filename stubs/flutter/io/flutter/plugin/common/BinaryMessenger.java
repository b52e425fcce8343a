/*
 * Stand-in of the Flutter engine's BinaryMessenger (the engine can't be had here): it carries
 * method calls between the Dart side and the channel handlers as plain values, with no codec.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** A queue that channel handlers run on; without one they run on the platform thread. */
    interface TaskQueue {}

    TaskQueue makeBackgroundTaskQueue();

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue taskQueue);

    /** Hands an event from the Android side to the Dart side. */
    void send(String channel, MethodCall call);
}
