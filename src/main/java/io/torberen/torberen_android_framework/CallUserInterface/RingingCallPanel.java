/*
 * Adds answer and refuse buttons to the base command panel. They are sized by the buttonSize the
 * parent constructor computed and forward clicks as answerClicked or refuseClicked while a
 * listener is set.
 */
package io.torberen.torberen_android_framework.CallUserInterface;

import android.content.Context;

import io.torberen.torberen_android_framework.R;

// panel on the bottom or right in the call view, responsible for command for a ringing call
class RingingCallPanel extends CallSidePanel {

    private final Button answerButton;
    private final Button refuseButton;

    RingingCallPanel(Context context, CallViewOptions options, ClickInterface clickListener) {
        super(context, options, clickListener);

        refuseButton = new Button(context, buttonSize, buttonSize, R.drawable.ic_hangup, options.getRefuse());
        refuseButton.setOnClickListener((v) -> {
            if (this.clickListener != null) {
                this.clickListener.onClick("refuseClicked");
            }
        });


        answerButton = new Button(context, buttonSize, buttonSize, R.drawable.ic_take, options.getAnswer());
        answerButton.setOnClickListener((v) -> {
            if (this.clickListener != null) {
                this.clickListener.onClick("answerClicked");
            }
        });
        // The buttons are added after the parent's background view, so they draw on top of it.
        layoutButtons(options);
        addView(refuseButton);
        addView(answerButton);
    }


    void layoutButtons(CallViewOptions options){
        if (options.isPortrait().booleanValue() == true) {
            // Centres the buttons within the panel height plus half a button. For example,
            // panelSize 480, buttonSize 192 and width 1080 give y 192, with answer at x 174 on the
            // left quarter and refuse at x 714 on the right.
            int y = (panelSize + buttonSize / 2) / 2 - buttonSize / 2;
            refuseButton.setY(y);
            refuseButton.setX(panelWidth - panelWidth/4 - buttonSize / 2);


            answerButton.setY(y);
            answerButton.setX(panelWidth / 4 - buttonSize / 2);

        } else {
            // Landscape stacks the buttons in one column, with refuse at a quarter of the height
            // and answer at three quarters.
            int x = (panelWidth + buttonSize / 2) / 2 - (buttonSize / 2);
            refuseButton.setX(x);
            refuseButton.setY(panelSize/4 - buttonSize / 2);

            answerButton.setX(x);
            answerButton.setY(panelSize - panelSize/4 - buttonSize / 2);
        }
    }
}
