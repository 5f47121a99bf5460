/*
 * Shows the participant as a circular picture near the top of the call screen, with a smaller
 * circular app logo pinned to its bottom-right corner. setupAvatar sets the view size and
 * position, plus the avatarWidth and avatarHeight that CallView2 reads for its layout. setupLogo
 * has to run after setupAvatar because the badge is sized from those fields. Both images load
 * asynchronously and fall back to bundled drawables when there is no source or no drawable comes
 * back.
 */
package io.torberen.torberen_android_framework.CallUserInterface;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.torberen.torberen_android_framework.R;
import io.torberen.torberen_android_framework.Utils.UserInterfaceUtils;

/*
view inside CallView showing information about the participant in the call
 */
class UserAvatarView extends RelativeLayout {

    CircleImageView avatarImage;
    RelativeLayout logoContainer;
    CircleImageView logoImage;
    /**
     * Side of the square avatar; it stays 0 until setupAvatar runs.
     */
    int avatarWidth = 0;
    int avatarHeight = 0;

    UserAvatarView(Context context, CallViewOptions options, int panelWidth) {
        super(context);

        avatarImage = new CircleImageView(context);
        logoContainer = new RelativeLayout(context);
        logoImage = new CircleImageView(context);

        setupAvatar(context, options, panelWidth);
        setupLogo(context, options);

        addView(avatarImage);
        logoContainer.addView(logoImage);
        addView(logoContainer);
    }

    // view showing the user image
    void setupAvatar(Context context, CallViewOptions properties, int panelWidth) {

        // The avatar is 45% of the shorter screen side, for example 486 on 1080x1920, and is
        // placed 5% of that side (54) from the top.
        avatarWidth = avatarHeight = (int) (Math.min(properties.getWidth(), properties.getHeight()) * 0.45);
        avatarImage.setBackground(UserInterfaceUtils.drawCircle(properties.getAppPortraitBackgroundColor(), properties.getAppPortraitBackgroundColor()));
        this.setLayoutParams(new ViewGroup.LayoutParams(avatarWidth, avatarHeight));
        // In landscape the avatar is centred in the area left of the panel, using the width
        // CallView2 passed as panelWidth.
        int posx = properties.isPortrait().booleanValue()
                ? ((properties.getWidth() / 2) - (avatarWidth / 2))
                : (((properties.getWidth() - panelWidth) / 2 ) - (avatarWidth / 2));
        this.setX(posx);
        this.setY((int) (Math.min(properties.getWidth(), properties.getHeight()) * 0.05));


        this.avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.avatarImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.avatarImage.setX(0);
        this.avatarImage.setY(0);
        if (properties.getUserPortrait() != null) {
            // The result is applied through runOnUiThread, so the cast requires the Context to be
            // an Activity. A null drawable falls back to the default user picture.
            properties.getUserPortrait().getDrawable(context, (resource, drawable) -> {
                ((Activity) context).runOnUiThread(() -> {
                    if (drawable != null) {
                        avatarImage.setImageDrawable(drawable);
                    }
                    else {
                        avatarImage.setImageResource(R.drawable.ic_user_200x200);
                    }

                });

            });
        }
        else {
            this.avatarImage.setImageResource(R.drawable.ic_user_200x200);
        }
    }

    // logo on the bottom right corner to the avatar
    void setupLogo(Context context, CallViewProperties properties) {
        // The badge is 30% of the avatar and placed so its bottom-right corner meets the avatar's;
        // a 486 avatar gives a 145 badge at (341, 341).
        int width = (int)( avatarWidth * 0.3 );

        this.logoContainer.setLayoutParams(new ViewGroup.LayoutParams(width, width));
        this.logoContainer.setX(avatarWidth - width);
        this.logoContainer.setY(avatarHeight - width);

        this.logoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.logoImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.logoImage.setX(0);
        this.logoImage.setY(0);
        this.logoContainer.setBackground(UserInterfaceUtils.drawCircle(properties.getAppPortraitBackgroundColor(), properties.getAppPortraitBackgroundColor()));
        if (properties.getAppLogo() != null) {
            // Same asynchronous load as the avatar, falling back to the bundled logo.
            properties.getAppLogo().getDrawable(context, (resource, drawable) -> {
                ((Activity) context).runOnUiThread(() -> {
                    if (drawable != null) {
                        logoImage.setImageDrawable(drawable);
                    }
                    else {
                        logoImage.setImageResource(R.drawable.ic_torberen_logo);
                    }

                });

            });
        }
        else {
            this.logoImage.setImageResource(R.drawable.ic_torberen_logo);
        }
    }
}
