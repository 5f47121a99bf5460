/*
 * Holds one call's details (identifiers, display text, a state string, times, hold, transfer and
 * ringing flags, agent mail, and local and remote video info) so they can leave the service
 * process. The object travels in two ways. As a Parcel, the private constructor reads fields in
 * the exact order writeToParcel writes them. As Java serialized bytes, it goes through
 * toBytesArray and fromBytesArray. Fields are package-private, so only code in this package fills
 * them; other callers read them through the getters.
 */
package io.torberen.torberen_android_framework;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Because the class is Serializable, toBytesArray needs the runtime class of each non-transient
 * field, VideoInfo included, to be Serializable too, or writeObject throws
 * NotSerializableException.
 */
public class SCCall implements Parcelable, Serializable {

    String callID = null;
    private String callIdentifier = null;
    String displayName = null;
    String displayBrand = null;
    String currentCallState = null;
    /**
     * The three times start at -1 and stay there until package code sets them, so -1 means not set
     * rather than a real time.
     */
    long startedTime = -1;
    long date = -1;
    long duration = -1;
    boolean held = false;

    public String getAgentMail() {
        return agentMail;
    }

    String agentMail = null;
    boolean transferred = false;

    public boolean isRinging() {
        return ringing;
    }

    boolean ringing = false;

    VideoInfo localVideoInfo;
    VideoInfo remoteVideoInfo;

    public static final Creator<SCCall> CREATOR = new Creator<SCCall>() {
        public SCCall createFromParcel(Parcel o) {
            return new SCCall(o);
        }

        public SCCall[] newArray(int size) {
            return new SCCall[size];
        }
    };

    /**
     * Must read in the same order writeToParcel writes: callIdentifier comes before callID and
     * date before startedTime, so swapping any pair shifts every later value. Booleans travel as
     * ints, and only 1 reads back as true.
     */
    private SCCall(Parcel o) {
        callIdentifier = o.readString();
        callID = o.readString();
        displayName = o.readString();
        displayBrand = o.readString();
        currentCallState = o.readString();
        date = o.readLong();
        startedTime = o.readLong();
        duration = o.readLong();
        held = o.readInt() == 1;
        agentMail = o.readString();
        transferred = o.readInt() == 1;
        ringing = o.readInt() == 1;
        // VideoInfo's class loader lets the Parcel find that class when unmarshalling; a null
        // written by writeParcelable reads back as null.
        localVideoInfo =  o.readParcelable(VideoInfo.class.getClassLoader());
        remoteVideoInfo = o.readParcelable(VideoInfo.class.getClassLoader());
    }

    SCCall(String callIdentifier) {
        this.callIdentifier = callIdentifier;
    }

    public static SCCall fromBytesArray(byte[] data)
    throws IOException, ClassNotFoundException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ObjectInputStream ois = new ObjectInputStream(bais);
        // Throws ClassCastException if the bytes hold an object of another type.
        return (SCCall)ois.readObject();
    }

    public static byte[]  toBytesArray(SCCall obj)
    throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( baos );
        oos.writeObject( obj );
        // Closing flushes the stream's buffered data into baos; reading toByteArray before that
        // could miss the tail of the object.
        oos.close();
        return baos.toByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callIdentifier);
        dest.writeString(callID);
        dest.writeString(displayName);
        dest.writeString(displayBrand);
        dest.writeString(currentCallState);
        dest.writeLong(date);
        dest.writeLong(startedTime);
        dest.writeLong(duration);
        dest.writeInt(held ? 1 : 0);
        dest.writeString(agentMail);
        dest.writeInt(transferred ? 1 : 0);
        dest.writeInt(ringing ? 1 : 0);
        dest.writeParcelable(localVideoInfo, flags);
        dest.writeParcelable(remoteVideoInfo, flags);
    }

    public String getCallID() {
        return callID;
    }

    public String getCallIdentifier() {
        return callIdentifier;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayBrand() {
        return displayBrand;
    }

    public String getCurrentCallState() {
        return currentCallState;
    }

    public Long getDate() {
        return date;
    }

    public long getStartedTime() {
        return startedTime;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isHeld() {
        return held;
    }

    public boolean isTransferred() {
        return transferred;
    }

    public VideoInfo getLocalVideoInfo() {
        return localVideoInfo;
    }

    public VideoInfo getRemoteVideoInfo() {
        return remoteVideoInfo;
    }
}
