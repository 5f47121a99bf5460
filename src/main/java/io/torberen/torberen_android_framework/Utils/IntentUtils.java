/*
 * Reads a required string extra from an Intent and throws NullPointerException when it is absent
 * or null.
 */
package io.torberen.torberen_android_framework.Utils;

import android.content.Intent;

public abstract class IntentUtils {

    public static String getStringExtraOrThrow(Intent intent, String key) {
        String value = intent.getStringExtra(key);
        if (value == null)
            throw new NullPointerException("getStringExtraOrThrow value null");
        return value;

    }
}
