/*
 * Keeps every colour, image and label text of the call screen in one mutable bean whose fields
 * start at the defaults declared below. Each setter only replaces a single field and each getter
 * returns it unchanged, with no checks or copying, so a reader sees whatever was last set. The
 * package-private copy constructor takes a snapshot of all seventeen values. Later setter calls on
 * the source do not reach that snapshot, because they swap references and never change the shared
 * immutable objects.
 */
package io.torberen.torberen_android_framework.CallUserInterface;

/**
 * Look of the call screen (V2). The host app changes the instance returned by
 * Torberen.getCallViewProperties() through the setters; the screen reads it on every refresh, and
 * SCClient.updateUI() asks a shown screen to refresh. The defaults are white text and icons on a
 * dark background.
 */
public class CallViewProperties {
    /**
     * Colour ints are ARGB with alpha in the top byte: the icon is opaque (alpha 0xFF) and the
     * circle behind it translucent (alpha 0x33), so the screen background shows through the
     * circle.
     */
    private IconColor iconColor = new IconColor(0xFFFFFFFF, 0x33FFFFFF);
    /**
     * Same white as iconColor, but both alphas are lower (0x66 and 0x14), so the inactive speaker
     * button looks faded against the same background.
     */
    private IconColor iconInactive = new IconColor(0x66FFFFFF, 0x14FFFFFF);
    /**
     * hangup and refuse start with the same colours but are separate fields, so either one can be
     * restyled without changing the other.
     */
    private IconColor hangup = new IconColor(0xFFFFFFFF, 0xFFE53935);
    private IconColor refuse = new IconColor(0xFFFFFFFF, 0xFFE53935);
    private IconColor answer = new IconColor(0xFFFFFFFF, 0xFF43A047);
    private IconColor back = new IconColor(0xFFFFFFFF, 0x33FFFFFF);
    private int backgroundColor = 0xFF1F2233;
    private int actionBarColor = 0xFF2C3047;
    private int videoBackground = 0xFF000000;
    private int appPortraitBackgroundColor = 0xFFE0E0E0;
    /**
     * Null shows no picture of its own: the default user image and the default logo.
     */
    private ImageSource userPortrait = null;
    private ImageSource appLogo = null;
    /**
     * Null or "" shows the default user name.
     */
    private String nameLabelText = null;
    private String appLabelText = "";
    private int boldTextColor = 0xFFFFFFFF;
    /**
     * Alpha 0xB3 makes this a translucent white, so small text reads fainter than the opaque white
     * of boldTextColor.
     */
    private int smallTextColor = 0xB3FFFFFF;
    private int colorTextState = 0xFFFFFFFF;

    /**
     * Gives an instance holding only the field defaults declared above.
     */
    public CallViewProperties() {
    }

    /**
     * Copies every value; IconColor and ImageSource are immutable, so they are shared.
     */
    CallViewProperties(CallViewProperties other) {
        // Every field must be listed here: a field added to the class but not copied here would
        // fall back to its default in every copy.
        iconColor = other.iconColor;
        iconInactive = other.iconInactive;
        hangup = other.hangup;
        refuse = other.refuse;
        answer = other.answer;
        back = other.back;
        backgroundColor = other.backgroundColor;
        actionBarColor = other.actionBarColor;
        videoBackground = other.videoBackground;
        appPortraitBackgroundColor = other.appPortraitBackgroundColor;
        userPortrait = other.userPortrait;
        appLogo = other.appLogo;
        nameLabelText = other.nameLabelText;
        appLabelText = other.appLabelText;
        boldTextColor = other.boldTextColor;
        smallTextColor = other.smallTextColor;
        colorTextState = other.colorTextState;
    }

    public IconColor getIconColor() {
        return iconColor;
    }

    /**
     * Replaces the reference and leaves the old IconColor untouched, so copies made earlier keep
     * the old colours; the new value shows on the screen's next refresh.
     */
    public void setIconColor(IconColor iconColor) {
        this.iconColor = iconColor;
    }

    /**
     * Colours of the speaker button while there is no other audio output to switch to.
     */
    public IconColor getIconInactive() {
        return iconInactive;
    }

    public void setIconInactive(IconColor iconInactive) {
        this.iconInactive = iconInactive;
    }

    public IconColor getHangup() {
        return hangup;
    }

    public void setHangup(IconColor hangup) {
        this.hangup = hangup;
    }

    public IconColor getRefuse() {
        return refuse;
    }

    public void setRefuse(IconColor refuse) {
        this.refuse = refuse;
    }

    public IconColor getAnswer() {
        return answer;
    }

    public void setAnswer(IconColor answer) {
        this.answer = answer;
    }

    public IconColor getBack() {
        return back;
    }

    public void setBack(IconColor back) {
        this.back = back;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getActionBarColor() {
        return actionBarColor;
    }

    public void setActionBarColor(int actionBarColor) {
        this.actionBarColor = actionBarColor;
    }

    /**
     * Shown behind the remote video until its first frames arrive.
     */
    public int getVideoBackground() {
        return videoBackground;
    }

    public void setVideoBackground(int videoBackground) {
        this.videoBackground = videoBackground;
    }

    /**
     * Fill of the circles behind the user portrait and the app logo.
     */
    public int getAppPortraitBackgroundColor() {
        return appPortraitBackgroundColor;
    }

    public void setAppPortraitBackgroundColor(int appPortraitBackgroundColor) {
        this.appPortraitBackgroundColor = appPortraitBackgroundColor;
    }

    public ImageSource getUserPortrait() {
        return userPortrait;
    }

    public void setUserPortrait(ImageSource userPortrait) {
        this.userPortrait = userPortrait;
    }

    public ImageSource getAppLogo() {
        return appLogo;
    }

    public void setAppLogo(ImageSource appLogo) {
        this.appLogo = appLogo;
    }

    public String getNameLabelText() {
        return nameLabelText;
    }

    public void setNameLabelText(String nameLabelText) {
        this.nameLabelText = nameLabelText;
    }

    public String getAppLabelText() {
        return appLabelText;
    }

    public void setAppLabelText(String appLabelText) {
        this.appLabelText = appLabelText;
    }

    public int getBoldTextColor() {
        return boldTextColor;
    }

    public void setBoldTextColor(int boldTextColor) {
        this.boldTextColor = boldTextColor;
    }

    public int getSmallTextColor() {
        return smallTextColor;
    }

    public void setSmallTextColor(int smallTextColor) {
        this.smallTextColor = smallTextColor;
    }

    /**
     * Colour of the call state, the timer and their borders.
     */
    public int getColorTextState() {
        return colorTextState;
    }

    public void setColorTextState(int colorTextState) {
        this.colorTextState = colorTextState;
    }
}
