/*
 * Parcelable snapshot of client-facing call state passed to each listener callback. It carries
 * speaker, mute and connected flags, a message, the audio output count, the current SCCall and an
 * optional Intent. Fields are package-private, so only package code fills them; an app reads them
 * through the getters, and message and intent have no getter here.
 */
package io.torberen.torberen_android_framework;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class SCClientEvent implements Parcelable {

    boolean speaker;
    boolean muted;
    String message;
    boolean connected;
    int audioOutputCount;

    SCCall call;
    Intent intent;

    public SCClientEvent() {}

    public SCClientEvent(String message) {
        this.message = message;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(speaker? 1: 0);
        dest.writeInt(muted? 1: 0);
        dest.writeString(message);
        dest.writeInt(connected? 1: 0);
        dest.writeInt(audioOutputCount);
        dest.writeParcelable(call, flags);
        dest.writeParcelable(intent, flags);
    }


    /**
     * Reads in the same order writeToParcel writes. The nested SCCall and Intent need their own
     * class loaders, and a null written for either reads back as null.
     */
    private SCClientEvent(Parcel source) {
        speaker = source.readInt() == 1;
        muted = source.readInt() == 1;
        message = source.readString();
        connected = source.readInt() == 1;
        audioOutputCount = source.readInt();
        call = source.readParcelable(SCCall.class.getClassLoader());
        intent = source.readParcelable(Intent.class.getClassLoader());
    }

    public int getAudioOutputCount() {
        return audioOutputCount;
    }

    public SCCall getCall() {
        return call;
    }

    public boolean isMute() {
        return muted;
    }

    public boolean isSpeaker() {
        return speaker;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final Creator<SCClientEvent> CREATOR = new Creator<SCClientEvent>() {
        public SCClientEvent createFromParcel(Parcel source) {
            return new SCClientEvent(source);
        }

        public SCClientEvent[] newArray(int size) {
            return new SCClientEvent[size];
        }
    };
}
