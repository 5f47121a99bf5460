/*
 * Central constants and helpers shared across the package: text fields that start empty and are
 * filled by loadResourceStrings, event state names, production endpoints, a SIP method enum, and
 * Base64 helpers. The text fields are mutable statics, so every reader sees whatever the last load
 * from resources wrote.
 */
package io.torberen.torberen_android_framework;

import android.content.res.Resources;
import android.util.Base64;

public abstract class DEFINE
{

    // UI texts, loaded from string resources
    public static String Reconnexion = "",
            INComing = "",
            Appel = "",
            connectStateText = "",
            UIBrand = "",
            UIname = "",
            INC_name = "",
            INC_brand = "";

    /**
     * Returns null for null input or any failure. Bytes use the platform default charset, matching
     * decodeBase64, and the DEFAULT flag wraps the output with line terminators.
     */
    static String encodeBase64(String value){
        if (value == null){
            return null;
        }
        try{
            return Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * Returns null both for null input and for malformed Base64, so callers cannot tell those
     * cases apart. The DEFAULT flag also accepts the wrapped output of encodeBase64.
     */
    static String decodeBase64(String value){
        if (value == null){
            return null;
        }
        try{
            return new String(Base64.decode(value, Base64.DEFAULT));
        }
        catch (Exception e){
            return null;
        }
    }


    // Event names
    public static final String STATE_NONE = "STATE_NONE";
    public static final String STATE_CREATED = "STATE_CREATED";
    public static final String STATE_RECONNECTED = "STATE_RECONNECTED";
    public static final String STATE_NO_CALL = "STATE_NO_CALL";
    public static final String STATE_CONNECTED = "STATE_CONNECTED";
    public static final String STATE_RECONNECT = "STATE_RECONNECT";
    public static final String STATE_UPDATE = "STATE_UPDATE";
    public static final String STATE_ANSWER = "STATE_UNHOOK";
    public static final String STATE_ONHOLD = "STATE_ONHOLD";
    public static final String STATE_TERMINATED = "STATE_TERMINATED";
    public static final String STATE_RINGING = "STATE_RINGING";




    //PROD info
    public static final String FREESWITCH_PROXY_ADDR = "g2.callservice.example";
    public static final String API2 = "https://api.callservice.example/v2";

    public static final boolean Production = true;

    enum SipMethod {none, invite, answer, display, bye, attach, media, respond, event, info}


    /**
     * Must run before the text fields are read, otherwise they keep their initial values. A
     * missing resource id throws Resources.NotFoundException.
     */
    static void loadResourceStrings(Resources res){
        Reconnexion = res.getString(R.string.Reconnexion);
        Appel = res.getString(R.string.Appel);
        connectStateText = res.getString(R.string.Connexion);
        UIBrand = res.getString(R.string.UIBrand);
        UIname = res.getString(R.string.UIName);
        INComing = res.getString(R.string.Incoming);
        INC_brand = res.getString(R.string.INC_brand);
        INC_name = res.getString(R.string.INC_From);
    }
}
