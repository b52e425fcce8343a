/*
 * Forwards Firebase callbacks to the active RechargePushManager: incoming messages with a valid
 * notification id become "received" events, and a new installation id goes to onFidUpdated.
 */
package com.dalmetia.app;

import androidx.annotation.NonNull;

import app.storage.NumericIds;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class RechargeFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        // Messages without a notification_id entry, or with one failing isValidSessionId, are
        // dropped.
        String noticeId = message.getData().get("notification_id");
        if (noticeId == null) return;
        if (!NumericIds.isValidSessionId(noticeId)) return;
        RechargePushManager push = RechargePushManager.getInstance();
        // getInstance is null while no engine is attached, and the event is then lost rather than
        // queued.
        if (push != null) push.notifyDart("received", noticeId);
    }

    @Override
    public void onNewToken(@NonNull String installationId) {
        RechargePushManager push = RechargePushManager.getInstance();
        if (push != null) push.onFidUpdated(installationId);
    }
}
