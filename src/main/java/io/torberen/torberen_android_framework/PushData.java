/*
 * Carries the fields of one call push to the service in three steps: the map constructor reads and
 * decodes them, toIntent stores them as String extras, and fromIntent rebuilds an instance on the
 * other side. Decoding happens once, in the constructor, so a rebuilt instance already holds the
 * decoded names.
 */
package io.torberen.torberen_android_framework;

import android.content.Intent;

import java.util.Map;

/**
 * Data of a call push, as handed to Torberen.receivePushCall. It travels to the service as Intent
 * extras: toIntent writes them and fromIntent reads them back, under the same keys.
 */
class PushData {
    /**
     * The push's "sessid": the callID of the verto.invite that follows, so the call is registered
     * under it.
     */
    String sessid;
    String displayName;
    String displayBrand;
    String bid;
    String video;

    /**
     * name and brandname arrive Base64 encoded, as for receiveCall, and are decoded here. The map
     * values must be Strings.
     */
    PushData(String sessid, Map data) {
        this.sessid = sessid;
        displayName = DEFINE.decodeBase64((String) data.get("name"));
        displayBrand = DEFINE.decodeBase64((String) data.get("brandname"));
        bid = (String) data.get("bid");
        video = (String) data.get("video");
    }

    /**
     * Only fromIntent uses it, and it fills every field itself.
     */
    private PushData() {
    }

    /**
     * The keys carry a "push" prefix so that they do not collide with the parameter extras or with
     * the boolean "video" that receivePushCall adds afterwards.
     */
    Intent toIntent(Intent intent) {
        // A null intent is replaced by a fresh one; a given intent is changed in place and the
        // same object is returned.
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra("pushSessid", sessid);
        intent.putExtra("pushDisplayName", displayName);
        intent.putExtra("pushDisplayBrand", displayBrand);
        intent.putExtra("pushBid", bid);
        intent.putExtra("pushVideo", video);
        return intent;
    }

    /**
     * An extra that is missing reads back as null, and each key must match the one toIntent
     * writes.
     */
    static PushData fromIntent(Intent intent) {
        PushData pushData = new PushData();
        pushData.sessid = intent.getStringExtra("pushSessid");
        pushData.displayName = intent.getStringExtra("pushDisplayName");
        pushData.displayBrand = intent.getStringExtra("pushDisplayBrand");
        pushData.bid = intent.getStringExtra("pushBid");
        pushData.video = intent.getStringExtra("pushVideo");
        return pushData;
    }
}
