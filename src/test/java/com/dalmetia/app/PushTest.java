/*
 * Tests the push channel "dalmetia/recharge_push" and the messaging service that feeds it. The
 * launch notice id is handed out once, and later intents become "opened" events. Received messages
 * become "received" events, and new tokens answer waiting target requests or raise "targetChanged"
 * events. A target request can wait for a fid from the service, and awaitFidWait stops the main
 * looper exactly when such a wait begins so the test can then deliver a token. The notification
 * permission is asked once, and its result or the activity's teardown answers a waiting request
 * with null.
 */
package com.dalmetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.RemoteMessage;

import device.Device;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String channel = "dalmetia/recharge_push";
    private final Application app = RuntimeEnvironment.getApplication();
    private RechargeFirebaseMessagingService service;

    @Before
    public void start() throws Exception {
        Device.start();
        // The service is created once per test, and its callbacks are called directly to stand for
        // incoming messages and tokens.
        service = Robolectric.buildService(RechargeFirebaseMessagingService.class).create().get();
    }

    @After
    public void stop() throws Exception {
        Device.stop();
    }

    /**
     * Notice ids travel in the "notification_id" extra.
     */
    private static Intent launch(String noticeId) {
        return new Intent(Intent.ACTION_MAIN).putExtra("notification_id", noticeId);
    }

    /** Runs the main looper a task at a time until a target request waits for its fid. */
    private static void awaitFidWait(Dart.Reply reply) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A waiting target request shows as a non-null pendingTargetResult on the push manager
        // singleton; the loop also stops if the request was answered instead.
        while (RechargePushManager.getInstance().pendingTargetResult == null && reply.text == null) {
            // Tasks are run one at a time so the loop stops as soon as the wait begins, before any
            // later task runs; while the looper is idle, the yield lets background work go on.
            if (looper.isIdle()) Thread.yield(); else looper.runOneTask();
        }
    }

    private static String installationId() {
        AtomicReference<String> id = new AtomicReference<>();
        // The listener is called on the main looper, so the looper is idled until the id arrives.
        FirebaseInstallations.getInstance(FirebaseApp.getInstance()).getId().addOnSuccessListener(id::set);
        while (id.get() == null) shadowOf(Looper.getMainLooper()).idle();
        return id.get();
    }

    @Test
    public void launchNoticeIsTakenOnceAndLaterOnesAreOpenedEvents() {
        // A launch notice of "0123" gives null, while "1234" below is given once and then null.
        assertEquals("success null", new Dart(launch("0123")).call(channel, "takeInitialNoticeId", null));
        Dart dart = new Dart(launch("1234"));
        assertEquals("success true", dart.call(channel, "prepare", null));
        assertEquals("success 1234", dart.call(channel, "takeInitialNoticeId", null));
        assertEquals("success null", dart.call(channel, "takeInitialNoticeId", null));
        // The intent with "abc" raises no event; only "5678" becomes an "opened" event.
        dart.controller.newIntent(launch("abc"));
        dart.controller.newIntent(launch("5678"));
        assertEquals(List.of("dalmetia/recharge_push opened 5678"), dart.events);
        assertEquals("not implemented", dart.call(channel, "unknown", null));
        FirebaseApp.clearInstancesForTest();
        // With the FirebaseApp instances cleared, prepare answers false.
        assertEquals("success false", dart.call(channel, "prepare", null));
    }

    @Test
    public void messagingServiceHandsMessagesAndTokensToDart() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Dart dart = new Dart(new Intent(Intent.ACTION_MAIN));
        dart.call(channel, "takeInitialNoticeId", null);
        service.onMessageReceived(new RemoteMessage.Builder("to").addData("notification_id", "77").build());
        // A message with id "0", and one without the notification_id key, raise no event; only 77
        // does.
        service.onMessageReceived(new RemoteMessage.Builder("to").addData("notification_id", "0").build());
        service.onMessageReceived(new RemoteMessage.Builder("to").addData("other", "78").build());
        assertEquals(List.of("dalmetia/recharge_push received 77"), dart.events);

        // Offline the token request fails, so a target request with no fid arriving answers null.
        assertEquals("success null", dart.call(channel, "getTarget", null));
        // This request waits for a fid, and the token delivered next answers it with a map holding
        // the fid.
        Dart.Reply target = dart.send(channel, "getTarget", null);
        awaitFidWait(target);
        service.onNewToken("fid-1");
        assertEquals("success {fid=fid-1}", target.await());
        // A new fid raises a "targetChanged" event with null arguments; delivering the same fid
        // again raises none, so there are two events in all.
        service.onNewToken("fid-2");
        service.onNewToken("fid-2");
        assertEquals("dalmetia/recharge_push targetChanged null", dart.events.get(1));
        assertEquals(2, dart.events.size());
    }

    @Test
    public void targetsFollowActivationAndDeactivation() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Dart dart = new Dart(new Intent(Intent.ACTION_MAIN));
        // The real installation id is fetched first so the token delivered below matches it.
        String fid = installationId();
        Dart.Reply target = dart.send(channel, "getTarget", null);
        awaitFidWait(target);
        service.onNewToken(fid);
        assertEquals("success {fid=" + fid + "}", target.await());
        // Once the target is known, existingTarget answers at once with the same fid.
        assertEquals("success {fid=" + fid + "}", dart.call(channel, "existingTarget", null));

        // A deactivate that runs while the lookup is under way makes it answer null.
        Dart.Reply existing = dart.send(channel, "existingTarget", null);
        assertEquals("success null", dart.call(channel, "deactivate", null));
        awaitFidWait(existing);
        service.onNewToken("fid-2");
        assertEquals("success null", existing.await());
        // After deactivate, existingTarget answers null; restoreTarget below waits again and takes
        // the next token.
        assertEquals("success null", dart.call(channel, "existingTarget", null));
        Dart.Reply restored = dart.send(channel, "restoreTarget", null);
        awaitFidWait(restored);
        service.onNewToken("fid-3");
        assertEquals("success {fid=fid-3}", restored.await());
    }

    @Test
    public void notificationPermissionIsAskedOnceAndTeardownAnswersTheWait() {
        Dart dart = new Dart(new Intent(Intent.ACTION_MAIN));
        // Without the permission the first request waits on the permission prompt, while a second
        // one answers null at once.
        Dart.Reply first = dart.send(channel, "getTarget", null);
        assertEquals("success null", dart.call(channel, "getTarget", null));
        assertNull(first.text);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(dart.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1880 passes through MainActivity to the push manager, which answers the
        // first request with null.
        dart.activity.onRequestPermissionsResult(1880, new String[0], new int[0]);
        assertEquals("success null", first.text);

        Dart.Reply waiting = dart.send(channel, "getTarget", null);
        // Idling lets the request reach its handler and start waiting before the activity goes
        // away.
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the activity reaches cleanUpFlutterEngine, whose teardown of the push manager
        // must answer the wait with null.
        dart.controller.pause().stop().destroy();
        assertEquals("success null", waiting.text);
    }
}
