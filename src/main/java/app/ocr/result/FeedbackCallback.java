/*
 * Keeps a reference to the result fragment and is installed as the feedback dialog's callback when
 * the feedback button is clicked.
 */
package app.ocr.result;

import app.ocr.feedback.FeedbackDialog;

public class FeedbackCallback implements FeedbackDialog.Callback {

    public final OcrResultFragment fragment;

    public FeedbackCallback(OcrResultFragment fragment) {
        this.fragment = fragment;
    }

}
