/*
 * Describes a call's video state: whether video is set up and active, which source type is used,
 * and the frame size. It can cross process boundaries as a Parcelable or be serialized.
 */
package io.torberen.torberen_android_framework;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class VideoInfo implements Parcelable, Serializable
{
    public static final String VIDEO_TYPE_NONE  = "none";
    public static final String VIDEO_TYPE_SCREEN  = "screen";
    public static final String VIDEO_TYPE_CAMERA = "webcam";

    /**
     * Stays -1 unless a parcel supplies other values; the package constructor leaves the size
     * unset.
     */
    private int width    = -1;
    private int height   = -1;
    private String videoType = null;
    private boolean active  = false;
    private boolean setup   = false;


    /**
     * Reads fields in exactly the order writeToParcel writes them: two ints, the type string, then
     * two flag bytes. Changing one side alone shifts every later field.
     */
    protected VideoInfo(Parcel in)
    {
        width  = in.readInt();
        height = in.readInt();
        videoType = in.readString();
        // Booleans travel as bytes, and any nonzero byte reads as true.
        active = in.readByte() != 0;
        setup = in.readByte() != 0;
    }

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

    VideoInfo(boolean setup, boolean active, String videoType)
    {
        this.setup     = setup;
        this.active    = active;
        this.videoType = videoType;
    }


    public int getHeight() {
        return height;
    }

    public String getVideoType() {

        return videoType;
    }

    public int getWidth() {
        return width;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSetup() {
        return setup;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(videoType);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeByte((byte) (setup ? 1 : 0));
    }
}
