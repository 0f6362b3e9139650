/*
 * Sends an upload outcome to the fragment's main-thread handler as message 1, with the boolean as
 * the message object.
 */
package app.ocr.result;

import app.upload.ImageUploadTask;

public class UploadCallback implements ImageUploadTask.Callback {

    public final OcrResultFragment fragment;

    public UploadCallback(OcrResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onUploadResult(boolean result) {
        fragment.handler.sendMessage(fragment.handler.obtainMessage(1, result));
    }

}
