/*
 * Handles the OK button of the upload-result prompt. It always dismisses the loading view. Only
 * after a successful upload does it close the feedback dialog and return to the root screen. After
 * a failure the user stays where they are.
 */
package app.ocr.result;

import app.dialog.prompt.PromptDialog;

public class UploadResultListener implements PromptDialog.Callback {

    public final OcrResultFragment fragment;
    public final boolean confirmed;

    public UploadResultListener(OcrResultFragment fragment, boolean confirmed) {
        this.fragment = fragment;
        this.confirmed = confirmed;
    }

    @Override
    public void run() {
        fragment.dismissLoading();
        if (confirmed) {
            if (fragment.feedbackDialog != null) {
                fragment.feedbackDialog.dismiss();
            }
            if (fragment.activity != null) {
                fragment.activity.popBackStackToRoot();
            }
        }
    }
}
