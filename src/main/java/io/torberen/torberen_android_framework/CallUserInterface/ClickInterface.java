/*
 * One callback for all buttons, told apart only by the tag.
 */
package io.torberen.torberen_android_framework.CallUserInterface;

/**
 * Receives the clicks of the call screen's buttons, named by a tag such as "backClicked".
 */
interface ClickInterface {
    void onClick(String tag);
}
