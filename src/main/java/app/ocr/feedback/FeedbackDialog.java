/*
 * Shows a picture next to an editable recognition text and, on submit, uploads the picture with
 * the edited text on the activity service's executor. The upload is named from the fragment's
 * start time, and the fragment shows its loading state until the UploadCallback built for it gets
 * the answer. The click needs the callback to be a FeedbackCallback, because its fragment supplies
 * the activity, the start time and the loading state.
 */
package app.ocr.feedback;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorrevan.ocr_demo.MainActivity;
import com.lorrevan.ocr_plate_demo.R;

import app.ocr.result.FeedbackCallback;
import app.ocr.result.UploadCallback;
import app.upload.ImageUploadTask;
import ocr.config.FeatureUtils;

/**
 * Shows the recognised image and an editable result; submit uploads both through the service.
 */
public class FeedbackDialog extends Dialog implements View.OnClickListener {

    public interface Callback {
    }

    /**
     * onCreate reads these four fields, so set them before the dialog is first shown.
     */
    public Bitmap image = null;
    public String ocrResult = null;
    public String hint = null;
    public Callback callback = null;

    public EditText resultView = null;

    public FeedbackDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_feedback);
        ((ImageView) findViewById(R.id.fd_image)).setImageBitmap(image);
        resultView = findViewById(R.id.fd_result);
        resultView.setText(ocrResult);
        resultView.setHint(hint);
        findViewById(R.id.fd_btSubmit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        FeedbackCallback feedback = (FeedbackCallback) callback;
        MainActivity activity = feedback.fragment.activity;
        // Without an activity or a bound service there is nowhere to run the upload, so the click
        // does nothing and no loading is shown.
        if (activity == null || activity.service == null) {
            return;
        }
        // Loading is shown before the task is queued, so it is already visible when the upload
        // result comes back.
        feedback.fragment.showLoading();
        activity.service.executor.execute(new ImageUploadTask(FeatureUtils.formatTimestamp(feedback.fragment.startTime),
                image, resultView.getText().toString(), new UploadCallback(feedback.fragment)));
    }
}
