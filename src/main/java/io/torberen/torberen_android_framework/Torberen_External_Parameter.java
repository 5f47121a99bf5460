/*
 * Carries call screen, branding and notification settings between components as Intent extras. The
 * host app fills the public fields, toIntent writes each field under a fixed key, and the
 * package-private Intent constructor reads the same keys back. Several keys differ from the field
 * names: video travels as useVideo, callId as id and callState as CallEtat. resImage is split into
 * resImage_name and resImage_packagename. The JSON fields travel as strings through JSONUtils, and
 * the three notifications travel as Parcelable extras.
 */
package io.torberen.torberen_android_framework;

import android.app.Notification;
import android.content.Intent;

import org.json.JSONObject;

public class Torberen_External_Parameter
{
    public boolean userInterfaceV2             = false;
    public boolean video                       = false;
    public String  urlImage                    = null;
    public int     textColor                   = 0;
    public int     backgroundColor             = 0;
    public int     iconColor                   = 0;
    public String  callTitle                   = null;
    public String  displayName                 = null;
    public String  displayBrand                = null;
    public String  senderName                  = null;
    public String  senderBrand                 = null;
    public boolean showBackButton              = false;
    public String Fontname                     = null;

    public JSONObject externalContext = null;
    public String pushTransfertData = null;
    public String torberenContext = null;
    /**
     * Starts at STATE_CREATED in a new object. When read from an Intent without CallEtat, it is
     * null.
     */
    String callState = "STATE_CREATED";
    String callId = null;
    JSONObject contact = null;
    /**
     * -1 both as the field default and when the Intent carries no timer extra.
     */
    long    timer                              = -1;
    public String AssetPathFont = null;
    public String AssetPathImage = null;

    public String notificationTittle = "Voicelink";
    public String notificationBody = "";

    /**
     * Set through setResImage or rebuilt from two extras. Null means no resource image was given.
     */
    ResImage resImage = null;
    public boolean persistentAgent             = true;

    public Notification waitingNotification    = null;
    public Notification ringingNotification    = null;
    public Notification callNotification       = null;

    /**
     * Keeps every declared field default.
     */
    public Torberen_External_Parameter()
    {

    }

    /**
     * Missing string extras come back null, so notificationTittle and notificationBody lose their
     * declared defaults here. userInterfaceV2 defaults to true here, though the field starts
     * false. persistentAgent defaults to true both ways.
     */
    Torberen_External_Parameter(Intent intent)
    {
        video              = intent.getBooleanExtra("useVideo", false);
        userInterfaceV2    = intent.getBooleanExtra("userInterfaceV2", true);
        urlImage           = intent.getStringExtra("urlImage");
        textColor          = intent.getIntExtra("textColor", 0);
        iconColor          = intent.getIntExtra("iconColor", 0);
        backgroundColor    = intent.getIntExtra("backgroundColor", 0);
        timer              = intent.getLongExtra("timer", -1);
        callTitle          = intent.getStringExtra("callTitle");
        displayName        = intent.getStringExtra("displayName");
        displayBrand       = intent.getStringExtra("displayBrand");
        senderName         = intent.getStringExtra("senderName");
        senderBrand        = intent.getStringExtra("senderBrand");
        showBackButton     = intent.getBooleanExtra("showBackButton", false);
        // The extras hold the JSON as text, so both objects are parsed back from strings.
        externalContext    = JSONUtils.parseJsonObject(intent.getStringExtra("externalContext"));
        contact            = JSONUtils.parseJsonObject(intent.getStringExtra("contact"));
        pushTransfertData  = intent.getStringExtra("pushTransfertData");
        torberenContext    = intent.getStringExtra("torberenContext");
        notificationTittle = intent.getStringExtra("notificationTittle");
        notificationBody   = intent.getStringExtra("notificationBody");
        AssetPathFont      = intent.getStringExtra("AssetPathFont");
        Fontname           = intent.getStringExtra("Fontname");
        callId             = intent.getStringExtra("id");
        AssetPathImage     = intent.getStringExtra("AssetPathImage");
        callState          = intent.getStringExtra("CallEtat");

        persistentAgent    = intent.getBooleanExtra("persistentAgent", true);

        // Notification is Parcelable; each of these is null when its extra is absent.
        waitingNotification = intent.getParcelableExtra("waitingNotification");
        ringingNotification = intent.getParcelableExtra("ringingNotification");
        callNotification    = intent.getParcelableExtra("callNotification");

        String resImage_name = intent.getStringExtra("resImage_name");
        String resImage_packagename = intent.getStringExtra("resImage_packagename");

        // The image is rebuilt only when a name was sent; a package name alone is dropped.
        if(resImage_name != null)
        {
            resImage = new ResImage();
            resImage.name = resImage_name;
            resImage.packageName = resImage_packagename;
        }

    }




    /**
     * Adds the extras to the given Intent and returns that same Intent, or builds a fresh Intent
     * when null is passed. Existing extras with the same keys are overwritten.
     */
    Intent toIntent(Intent intent)
    {
        if(intent == null)
        {
            intent  = new Intent();
        }

        intent.putExtra("useVideo",           video);
        intent.putExtra("userInterfaceV2",    userInterfaceV2);
        intent.putExtra("urlImage",           urlImage);
        intent.putExtra("textColor",          textColor);
        intent.putExtra("backgroundColor",    backgroundColor);
        intent.putExtra("showBackButton",     showBackButton);
        intent.putExtra("callTitle",          callTitle);
        intent.putExtra("displayName",        displayName);
        intent.putExtra("displayBrand",       displayBrand);
        intent.putExtra("iconColor",          iconColor);
        intent.putExtra("senderName",         senderName);
        intent.putExtra("senderBrand",        senderBrand);
        // JSONObject is neither Parcelable nor Serializable, so the objects are written as strings
        // and parsed again by the Intent constructor.
        intent.putExtra("externalContext",    JSONUtils.toJsonString(externalContext));
        intent.putExtra("contact",            JSONUtils.toJsonString(contact));
        intent.putExtra("torberenContext",    torberenContext);
        intent.putExtra("pushTransfertData",  pushTransfertData);
        intent.putExtra("CallEtat",           callState);
        intent.putExtra("notificationTittle", notificationTittle);
        intent.putExtra("notificationBody",   notificationBody);
        intent.putExtra("AssetPathFont",      AssetPathFont);
        intent.putExtra("Fontname",           Fontname);
        intent.putExtra("id",                 callId);
        intent.putExtra("AssetPathImage",     AssetPathImage);
        intent.putExtra("timer",              timer);
        intent.putExtra("persistentAgent",    persistentAgent);


        intent.putExtra("waitingNotification",waitingNotification);
        intent.putExtra("ringingNotification",ringingNotification);
        intent.putExtra("callNotification"   ,callNotification);

        // Without a ResImage the two keys are not written at all. One whose name is null is
        // written but not rebuilt on the read side.
        if(resImage != null)
        {
            intent.putExtra("resImage_name",        resImage.name);
            intent.putExtra("resImage_packagename", resImage.packageName);
        }

        return intent;
    }


    /**
     * Replaces any earlier image. toIntent sends it as two separate extras.
     */
    public void setResImage(String name, String packagename)
    {
        resImage = new ResImage();
        resImage.name = name;
        resImage.packageName = packagename;

    }

    /**
     * A non-static inner class, so each instance is tied to its enclosing parameter object.
     */
    class ResImage
    {
        String name = null;
        String packageName = null;
    }
}
