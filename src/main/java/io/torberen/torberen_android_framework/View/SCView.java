/*
 * Lays out a fixed-size call screen as a RelativeLayout with absolute positions: title and back
 * button at the top, logo, display name, connection-state line, hang-up button and brand line at
 * the bottom. The constructor converts dp sizes and creates the children; load() positions them,
 * then adds them. Subclasses extend both steps by overriding addChildViews and layoutChildren.
 * Taps go through dispatchClick to a single OnClick listener as string event names, and the public
 * setters restyle children after loading.
 */
package io.torberen.torberen_android_framework.View;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import java.io.InputStream;

import io.torberen.torberen_android_framework.DEFINE;
import io.torberen.torberen_android_framework.R;
import io.torberen.torberen_android_framework.Utils.DownloadImageTask;

public class SCView extends RelativeLayout {
    public static final String BACK = "back";
    public static final String HANGUP = "hangup";
    public static final String VIDEO = "video";

    //color
    int bgColor = Color.argb(255, 51, 51, 51);
    int accentColor = Color.argb(255,30, 215, 95);

    // listeners
    private OnClick clickListener = null;

    // childViews
    TextView connectStateView = null;
    ImageView logoView = null;
    TextView displayNameView = null;

    // parameters
    int viewWidth;
    int viewHeight;
    float density;

    // sizes
    int iconSize;
    int logoMargin;
    int smallPadding;
    int mediumPadding;
    int bigSize;

    //child views
    Button hangupButton = null;
    TextView brandText = null;
    Button backButton = null;
    TextView titleText = null;

    public SCView(Context context, int viewWidth, int viewHeight) {
        super(context);
        this.setBackgroundColor(bgColor);

        // View Size
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        // sizes
        density = Utils.getdensity(context);
        iconSize = Utils.dpToPx(75, density);
        logoMargin = Utils.dpToPx(30, density);
        smallPadding = Utils.dpToPx(5 , density);
        mediumPadding = Utils.dpToPx(25 , density);
        bigSize = Utils.dpToPx(60 , density);

        // child views
        logoView = new ImageView(context);
        hangupButton = new Button(context);
        brandText = new TextView(context);
        backButton = new Button(context);
        titleText = new TextView(context);
        connectStateView = new TextView(context);
        displayNameView = new TextView(context);
    }

    private void initBackButton() {
        backButton.setBackgroundResource(R.drawable.return_button_background);
        backButton.setOnClickListener(v -> dispatchClick(BACK));
    }

    private void initConnectState() {
        connectStateView.setGravity(Gravity.CENTER);
        connectStateView.setSingleLine(true);
        connectStateView.setTextColor(Color.WHITE);
        connectStateView.setText(DEFINE.connectStateText);
    }

    private void initDisplayName() {
        displayNameView.setGravity(Gravity.CENTER);
        displayNameView.setSingleLine(false);
        displayNameView.setText("Torberen");
        // Auto-sizes between 20 and 30 sp in 2 sp steps.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(displayNameView, 20, 30, 2, TypedValue.COMPLEX_UNIT_SP);
        displayNameView.setTextColor(accentColor);
        displayNameView.setTextSize(20);
    }


    private void initHangupButton() {
        hangupButton.setBackgroundResource(R.drawable.phonebuttonend);
        hangupButton.setOnClickListener(v -> dispatchClick(HANGUP));
    }

    private void initBrandText() {
        brandText.setText("TorbeRen©");
        brandText.setGravity(Gravity.CENTER);
        brandText.setSingleLine(true);
        brandText.setTextColor(Color.WHITE);
    }

    private void initLogo() {
        logoView.setImageResource(R.drawable.icon);
    }

    private void initTitle() {
        titleText.setGravity(Gravity.CENTER);
        titleText.setSingleLine(true);
        titleText.setTextSize(22);
        titleText.setText("Torberen");
        titleText.setTextColor(accentColor);
    }


    /*
    ##################
    Helper
    ##################
     */

    void layoutView(View view, int width, int height, float x, float y) {
        // Places the view by translation, not by RelativeLayout rules; setX and setY apply at
        // once, so a later call can read getY of a view placed earlier.
        view.setLayoutParams(new LayoutParams(width, height));
        view.setX(x);
        view.setY(y);
    }

    // Listener
    public interface OnClick {
        void onClick(String eventName);
    }

    void dispatchClick(String eventName) {

        // With no listener set the event is only logged and then dropped.
        Log.d("sendOnClick", eventName);
        if (clickListener != null)
            clickListener.onClick(eventName);
    }


    /*
        ##################
        View Life Cycle
        ##################
         */

    void addChildViews() {

        // Subclasses call this first and then add or remove views, so the base children are in
        // place before they change the set.
        initHangupButton();
        addView(hangupButton);

        initBrandText();
        addView(brandText);

        initTitle();
        addView(titleText);

        initBackButton();
        addView(backButton);

        initConnectState();
        addView(connectStateView);

        initLogo();
        addView(logoView);

        initDisplayName();
        addView(displayNameView);
    }

    public void hideBackButton() {
        // Must run after load(), since load re-adds the back button and resets the title's bounds;
        // the title then spans the full width less smallPadding on each side.
        removeView(backButton);
        layoutView(titleText, viewWidth - smallPadding*2, bigSize, smallPadding, smallPadding);

    }

    void layoutChildren() {
        // Order matters: each view is placed from the Y of one placed before it, working up from
        // the brand line at the bottom.
        layoutView(brandText, LayoutParams.MATCH_PARENT, Utils.dpToPx(25, density), 0, viewHeight - Utils.dpToPx(25, density));
        // Centred horizontally, e.g. viewWidth 1080 and iconSize 225 give x = 540 - 112.5 = 427.5,
        // just above the brand line.
        layoutView(hangupButton, iconSize, iconSize, (float)(viewWidth  / 2.0 - iconSize / 2.0), brandText.getY() - iconSize - smallPadding);
        layoutView(titleText, viewWidth - bigSize*2, bigSize, bigSize, smallPadding);
        layoutView(backButton, bigSize, bigSize, 0, smallPadding);
        layoutView(connectStateView, viewWidth, mediumPadding, 0, hangupButton.getY() - mediumPadding);
        layoutView(logoView, viewWidth - logoMargin * 2,  (int)(viewHeight / 2.6F), logoMargin, Utils.dpToPx(10, density) + bigSize);
        // The display name fills the gap from 2*smallPadding below the logo's bottom edge down to
        // the connection-state line.
        layoutView(displayNameView, viewWidth - smallPadding*2, (int) (connectStateView.getY() - ((logoView.getY() + (int) (viewHeight / 2.6F)) + smallPadding*2)), smallPadding, logoView.getY() + (int) (viewHeight / 2.6F) + smallPadding*2);
    }

    public void load() {
        // Positions are set on the view objects directly, so they hold once the views are added.
        layoutChildren();
        addChildViews();
    }

    public void onDestroy() {
        hangupButton.setOnClickListener(null);
        backButton.setOnClickListener(null);
    }

    /*
    ##################
    update View
    ##################
     */

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Zero is taken as no colour given and leaves the current background; the constructor's
        // call applies the default grey.
        if (backgroundColor != 0)
            super.setBackgroundColor(backgroundColor);
    }

    public void setCallState(String callstate) {
        if (callstate == null)
            return ;
        // Null or any state other than these three leaves the current text unchanged.
        switch (callstate){
            case "STATE_CONNECTED":
                connectStateView.setText(DEFINE.Appel);
                break ;
            case "STATE_CREATED":
                connectStateView.setText(DEFINE.connectStateText);
                break ;
            case "STATE_RECONNECT":
                connectStateView.setText(DEFINE.Reconnexion);
                break ;
            default:
        }
    }

    public void setClickListener(OnClick clickListener) {
        // Only one listener is held; a new one replaces the old, and null stops delivery.
        this.clickListener = clickListener;
    }

    public void setColorReturn(Context context, int iconColor) {
        backButton.setBackground(Utils.iconColor(context, R.drawable.return_button_background, iconColor));
    }

    public void setDisplayNameText(String displayName) {
        displayNameView.setText(displayName);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(displayNameView, 20, 30, 2, TypedValue.COMPLEX_UNIT_SP);

    }

    public void setFont(Typeface typeface) {
        titleText.setTypeface(typeface);
        brandText.setTypeface(typeface);
        connectStateView.setTypeface(typeface);
        displayNameView.setTypeface(typeface);
    }

    public void setLogo(Activity a, String path) {
        // A null path does nothing; the stream is closed by try-with-resources, and a missing or
        // unreadable asset is printed and leaves the current logo.
        if (path != null) {
            try {
                Log.d("setLogo", path);
                AssetManager assetManager = a.getAssets();
                try (InputStream istr = assetManager.open(path)) {
                    Drawable d = Drawable.createFromStream(istr, path);
                    logoView.setImageDrawable(d);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setLogoRessource(Activity a, String drawableName, String appPackage) {
        try {
            // A null appPackage means this app's own resources. An unknown name gives id 0, whose
            // getDrawable throws and is caught, leaving the logo unchanged.
            if(appPackage == null) {
                appPackage = a.getApplicationContext().getPackageName();
            }
            PackageManager manager = a.getPackageManager();
            Resources resourcesPackage = manager.getResourcesForApplication(appPackage);
            int resId = resourcesPackage.getIdentifier(drawableName, "drawable", appPackage);
            Drawable drawable = resourcesPackage.getDrawable(resId);
            logoView.setImageDrawable(drawable);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setLogoUrl(Activity a, String url) {
        new DownloadImageTask(a, logoView).download_url(url);
    }

    public void setTextColor(int textColor) {
        // As with the background, 0 changes nothing; the buttons keep their drawables.
        if (textColor != 0) {
            connectStateView.setTextColor(textColor);
            titleText.setTextColor(textColor);
            brandText.setTextColor(textColor);
            displayNameView.setTextColor(textColor);
        }
    }

    public void setTitle(String title) {
        titleText.setText(title);
        // Re-applies uniform auto-sizing from 20 to 30 sp in 2 sp steps, so long titles shrink to
        // fit the single line.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleText, 20, 30, 2, TypedValue.COMPLEX_UNIT_SP);
    }
}
