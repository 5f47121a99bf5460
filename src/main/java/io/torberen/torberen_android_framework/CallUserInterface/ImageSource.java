/*
 * Holds exactly one image origin, chosen by the constructor, and turns it into a Drawable through
 * a callback, so local and downloaded images share one delivery path.
 */
package io.torberen.torberen_android_framework.CallUserInterface;

import android.content.Context;

import androidx.core.content.ContextCompat;

import io.torberen.torberen_android_framework.Utils.DownloadImageTask;

import java.net.URL;

/**
 * An image for the call screen (user portrait, app logo): either a drawable resource of the app
 * or a picture downloaded from a URL.
 */
public class ImageSource {
    private final URL url;
    private final int drawableResource;

    public ImageSource(URL url) {
        this.url = url;
        this.drawableResource = 0;
    }

    public ImageSource(int drawableResource) {
        this.url = null;
        this.drawableResource = drawableResource;
    }

    /**
     * A resource is delivered at once on the calling thread; a URL is delivered later on an
     * OkHttp thread, with a null drawable if the download fails.
     */
    void getDrawable(Context context, DownloadImageTask.DownloadImageResult callback) {
        // A non-null url always wins; the resource id is read only when url is null, which the int
        // constructor guarantees.
        if (url != null) {
            DownloadImageTask.image(context, url, callback);
        } else {
            callback.onResult(null, ContextCompat.getDrawable(context, drawableResource));
        }
    }
}
