/*
 * Builds the incoming-call screen: the base layout with answer and refuse buttons instead of the
 * hang-up button, each tap dispatched with this class's event names.
 */
package io.torberen.torberen_android_framework.View;

import android.content.Context;
import android.widget.Button;

import io.torberen.torberen_android_framework.R;

public class RingView extends SCView {
    public static final String ANSWER = "answer";
    /**
     * Equal to SCView.HANGUP, so a listener gets "hangup" for a refused call as for a hang-up.
     */
    public static final String REFUSE = "hangup";

    private Button answerButton = null;
    private Button refuseButton = null;

    public RingView(Context context, int viewWidth, int viewHeight) {
        super(context, viewWidth, viewHeight);

        answerButton = new Button(context);
        refuseButton = new Button(context);
    }

    private void initAnswerButton() {
        answerButton.setBackgroundResource(R.drawable.call_incoming);
        answerButton.setOnClickListener(v -> dispatchClick(RingView.ANSWER));
    }

    private void initRefuseButton() {
        refuseButton.setBackgroundResource(R.drawable.refuse_call);
        refuseButton.setOnClickListener(v -> dispatchClick(RingView.REFUSE));
    }

    @Override
    void addChildViews() {
        super.addChildViews();
        initAnswerButton();
        addView(answerButton);
        initRefuseButton();
        addView(refuseButton);
        // The hang-up button is hidden but still laid out by the base class; its position anchors
        // answer one icon plus mediumPadding to the left and refuse the same distance right.
        removeView(hangupButton);
    }

    @Override
    void layoutChildren() {
        super.layoutChildren();
        layoutView(answerButton, iconSize, iconSize, hangupButton.getX() - iconSize - mediumPadding, hangupButton.getY());
        layoutView(refuseButton, iconSize, iconSize, hangupButton.getX()  + iconSize + mediumPadding, hangupButton.getY());
    }
}
