/*
 * Builds the full-screen call layout: a command panel chosen by call phase, a back button, the
 * participant avatar and a call-state area. Remote video can sit behind them and a small
 * picture-in-picture video on top. Panel and avatar are created first because layoutChildren, pip
 * placement and swipe handling all read their sizes and positions. Swipes arrive in onSwipe and
 * slide the panel, dragging the pip view along in landscape. Child order decides drawing order, so
 * adding a view is followed by bringing the panel, pip view and back button forward again. release
 * detaches listeners and videos.
 */
package io.torberen.torberen_android_framework.CallUserInterface;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import io.torberen.torberen_android_framework.R;
import io.torberen.torberen_android_framework.Utils.ClassLogger;

// main view for a call inside a call activity
class CallView2 extends RelativeLayout {

    private final ClassLogger logger = new ClassLogger("CallView");

    private CallSidePanel panel;
    private View pipView;
    private View remoteView;
    private final Button backButton;
    private UserAvatarView avatarView;
    private CallState callState;

    private ClickInterface clickListener;
    private int pipSize = -1; // size of the shorter side of the pip view
    private CallActivity.CallPhase state;


    CallView2(Context context, CallViewOptions options, ClickInterface clickListener) {
        super(context);

        this.clickListener = clickListener;

        setX(0);
        setY(0);
        setLayoutParams(new ViewGroup.LayoutParams(options.getWidth(), options.getHeight()));
        setBackgroundColor(options.getBackgroundColor());
        this.state = options.getState();
        // The calling phase gets ActionBarViewCalling and the ringing phase gets RingingCallPanel.
        // Any other phase gets the bare base panel.
        if (options.getState() == CallActivity.CallPhase.calling) {
            this.panel = new ActionBarViewCalling(context, options, this.clickListener);
        }
        else if (options.getState() == CallActivity.CallPhase.ringing) {
            this.panel = new RingingCallPanel(context, options, this.clickListener);
        } else {
            this.panel = new CallSidePanel(context, options, clickListener);
        }

        // The back button is half the panel's button size, so it scales with the same 90 sp cap.
        backButton = new Button(context, panel.buttonSize / 2, panel.buttonSize / 2, R.drawable.ic_icon_ionic_ios_arrow_back, options.getBack());

        callState = new CallState(context, options);
        // The avatar receives the panel's visible width so it can centre itself left of it in landscape.
        avatarView = new UserAvatarView(context, options, panel.panelWidth - panel.buttonSize/2);

        // This has to run after the panel and avatarView exist, since it reads their sizes.
        layoutChildren(options);

        addView(backButton);
        addView(avatarView);
        addView(panel);
        addView(callState);

        // Bring the panel to the front (the call view is drawn  in the same order that it is in the layout)
        bringChildToFront(this.panel);

        // Clicks after release find a null listener and are dropped.
        this.backButton.setOnClickListener((view) -> {
            if (this.clickListener != null) {
                this.clickListener.onClick("backClicked");
            }
        });
    }

    private void layoutChildren(CallViewOptions options) {
        backButton.setX(avatarView.getY());
        backButton.setY(avatarView.getY());
        // pipSize is set only here, so setPipView relies on the constructor having run; it is 20%
        // of the shorter side, for example 216 on 1080x1920.
        pipSize = (int) (Math.min(options.getHeight(), options.getWidth()) * 0.2);
        if (options.isPortrait().booleanValue() == true) {
            // In portrait the state area fills the space between the avatar and the panel. On
            // 1080x1920, with panelSize 480 and an avatar of 486, that is 1920 - 480 - 486 - 54 =
            // 900 pixels.
            int height = options.getHeight() - panel.panelSize - avatarView.avatarWidth - (int)(Math.min(options.getWidth(), options.getHeight()) * 0.05);
            callState.layoutHeight = height;
            callState.layoutWidth = options.getWidth();
            callState.setLayoutParams(new LayoutParams(options.getWidth(), height));
            callState.setX(0);
            callState.setY(avatarView.avatarWidth + (int) (options.getHeight() * 0.05));
            callState.layoutViews(options, height, options.getWidth(), panel.buttonSize/2);
        }
        else {
            // In landscape the state area ends where the panel's coloured background begins, which
            // is panelWidth minus half a button from the right edge.
            int width = options.getWidth() - panel.panelWidth + panel.buttonSize/2;
            int height = options.getHeight() - avatarView.avatarHeight - (int)(Math.min(options.getWidth(), options.getHeight()) * 0.05);
            callState.layoutHeight = height;
            callState.layoutWidth = width;
            callState.setLayoutParams(new LayoutParams(width, height));
            callState.setX(0);
            callState.setY(avatarView.avatarHeight + (int) (options.getHeight() * 0.05));
            callState.layoutViews(options, height, width, 0);
        }
    }

    public CallActivity.CallPhase getState() {
        return state;
    }

    /*
    call when the user switch between picture in picture mode and full mode
     */
    void onPicPicChange(Boolean isPip) {
        logger.info("picpicChange", isPip ? "true" : "false");
        // In picture-in-picture the panel is removed. It is re-added only when detached, because
        // addView throws for a view that still has a parent; once re-added it is the last child
        // and draws on top.
        if (isPip == true) {
            removeView(this.panel);
        }
        else if (this.panel.getParent() == null) {
            addView(this.panel);
        }
    }


    public void onSwipe(OnSwipeTouchListener.Direction direction, CallViewOptions options) {
        int translation = 0;
        // A null options falls through to the landscape branch. The isHide checks stop a repeated
        // swipe from shifting the panel a second time.
        if (options != null && options.isPortrait().booleanValue() == true) {

            if (direction == OnSwipeTouchListener.Direction.up && panel.isHide() == true) {
                panel.hide(false);
            } else if (direction == OnSwipeTouchListener.Direction.down && panel.isHide() == false) {
                 panel.hide(true);
            }
        }
        else {
            if (direction == OnSwipeTouchListener.Direction.left && panel.isHide() == true) {
                translation = panel.hide(false);
            } else if (direction == OnSwipeTouchListener.Direction.right && panel.isHide() == false) {
                translation = panel.hide(true);
            }
            // translation is the panel's signed offset, or 0 when nothing changed, so the pip view
            // keeps its gap to the panel as it slides.
            if (pipView != null) {
                pipView.animate().setDuration(500).translationXBy(translation);
            }
        }
    }

    void setPipView(View pipView, CallViewOptions options) {
        removePipView();

        this.pipView = pipView;

        addView(this.pipView);

        // In portrait the pip is a 2:3 box at the top right, 5 px from the edge and level with the
        // avatar top. In landscape it is a 3:2 box ending 5 px left of the panel.
        if (options.isPortrait().booleanValue() == true) {
            this.pipView.setLayoutParams(new LayoutParams(pipSize, (int) (pipSize  * 1.5)));
            this.pipView.setY(avatarView.getY());
            this.pipView.setX(options.getWidth() - pipSize - 5);
        }
        else {
            this.pipView.setLayoutParams(new LayoutParams((int) (pipSize * 1.5), pipSize));
            this.pipView.setX(panel.getX() -  5 - (int) (pipSize * 1.5));
            this.pipView.setY(avatarView.getY());
        }
        this.pipView.bringToFront();
    }

    void setRemoteView(View view, CallViewOptions options, boolean onTop) {
        logger.info("addRemoteVideo");
        removeRemoteView();

        this.remoteView = view;

        this.remoteView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));


        // The full-size video is added last and would cover everything, so the panel, pip view and
        // back button are raised above it again. The avatar and call state stay underneath it.
        addView(this.remoteView);
        this.panel.bringToFront();
        if (this.pipView != null) {
            this.pipView.bringToFront();
        }
        backButton.bringToFront();
    }

    void release() {
        clickListener = null;
        panel.clearClickListener();
        backButton.setOnClickListener(null);
        removePipView();
        removeRemoteView();
    }

    void refresh(CallViewOptions options) {
        Boolean hasRemoteView = remoteView != null;
        // The panel learns whether remote video is present through its pip argument.
        panel.updateOptions(options, hasRemoteView);
        callState.updateCallState(options);
    }

    void removePipView() {
        if (pipView != null) {
            removeView(pipView);
            this.pipView = null;
        }
    }

    void removeRemoteView() {
        if (remoteView != null) {
            removeView(remoteView);
            this.remoteView = null;
        }
    }
}
