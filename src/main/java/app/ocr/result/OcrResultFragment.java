/*
 * Shows one recognition result: the preview image with plate outlines, the recognized text, and
 * buttons to rate or correct it. The caller fills the public fields before the view is created.
 * After the first layout, the fragment shows a loading view and runs `ImageAnnotator` on the io
 * scheduler, with `RecognizeObserver` on the main thread. The main-looper handler then shows the
 * annotated bitmap and text (message 0) or an upload-result prompt (message 1, sent by
 * `UploadCallback`). The success and fail buttons write an analysis line through the service's
 * executor and return to the root screen.
 */
package app.ocr.result;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrevan.ocr_demo.MainActivity;
import com.lorrevan.ocr_demo.service.OcrDemoService;
import com.lorrevan.ocr_plate_demo.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.LogUtils;
import app.dialog.prompt.PromptDialog;
import ocr.core.EngineHolder;
import ocr.core.impl.PlateOcrEngine;
import app.ocr.db.OcrDatabase;
import app.ocr.plate.db.record.RecognizeRecord;
import app.ocr.feedback.FeedbackDialog;
import app.ui.settings.BaseFragment;
import app.upload.RecordWriteTask;
import ocr.config.FeatureFlagStore;
import ocr.config.FeatureUtils;
import app.ocr.core.OcrResult;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class OcrResultFragment extends BaseFragment<MainActivity> implements View.OnClickListener {

    /**
     * The annotator saves this bitmap, then draws outlines on it. The feedback dialog is handed
     * this same bitmap.
     */
    public Bitmap previewBitmap = null;
    /**
     * Used as the key for the record directory, the image file name and the time in the log line.
     */
    public long startTime = 0;
    /**
     * Engine time in ms. Logged as the API elapsed time in logAnalysis, and shown first in the
     * picture title.
     */
    public long apiElapse = 0;
    /**
     * Whole recognition time in ms. Logged as the total elapsed time in logAnalysis, and shown
     * second in the picture title.
     */
    public long totalElapse = 0;
    /**
     * `logAnalysis` labels 1 as video, 3 as a taken picture and any other value as a picture.
     */
    public int resultType = 1;
    /**
     * `ImageAnnotator` reads this list's size, so it must be non-null before the first layout
     * completes.
     */
    public List<OcrResult> plateResults = null;
    /**
     * Stays null until the annotator sets it, and is then shown and logged.
     */
    public String resultText = null;

    public FeedbackDialog feedbackDialog = null;

    /**
     * Resource ids, picked by result index modulo the length and resolved to colors by the
     * annotator.
     */
    public final int[] colorPalette = new int[]{
            R.color.green,
            R.color.red,
            R.color.white,
            R.color.blue,
            R.color.teal_200,
            R.color.teal_700,
            R.color.black,
            R.color.purple_200,
            R.color.purple_500,
            R.color.purple_700
    };

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 设置标题
        String title = getString(FeatureUtils.getCurrentFeatureNameRes());
        if (container != null) {
            TextView titleView = container.findViewById(R.id.fb_title);
            if (titleView != null) {
                titleView.setText(title);
            }
        }

        // 设置头部标题栏
        View titleBarZone = container == null ? null : container.findViewById(R.id.fb_titleBarZone);
        titleBarZone.setBackgroundColor(getResources().getColor(R.color.blue_1, null));

        // 设置属性
        View rootView = inflater.inflate(R.layout.fragment_ocr_result, null);
        LinearLayout root = rootView.findViewById(R.id.rootContainer);
        // Waits for the first layout so the root's width is known when the preview bounds are set.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View contentView = OcrResultFragment.this.getView();
                // If the view is already gone, the method returns before removing the listener or
                // starting annotation.
                if (contentView == null) {
                    return;
                }

                LinearLayout rootView = contentView.findViewById(R.id.rootContainer);
                // Removing the listener here makes the sizing and the annotation run once rather
                // than on every layout pass.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                ImageView previewView = contentView.findViewById(R.id.previewView);
                // The preview can be as wide as the root minus its horizontal padding, and as tall
                // as one third of the screen height, for example 640 px on a 1920 px screen.
                previewView.setMaxWidth(rootView.getWidth() - rootView.getPaddingLeft() - rootView.getPaddingRight());
                previewView.setMaxHeight(LogUtils.getScreenSize().y / 3);

                showLoading();

                RecognizeObserver observer = new RecognizeObserver(OcrResultFragment.this);
                ImageAnnotator annotator = new ImageAnnotator(OcrResultFragment.this);

                // The annotator runs on the io scheduler and reports to the observer on the main
                // thread. Its handler message then fills the preview and text on the main looper.
                Observable.create(annotator)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
            }
        });

        TextView contentView = rootView.findViewById(R.id.tvOcrResult);
        // Shows text already computed when the view is created again after annotation has
        // finished.
        if (!TextUtils.isEmpty(resultText)) {
            contentView.setText(resultText);
        }

        // 反馈按钮
        TextView feedback = rootView.findViewById(R.id.feedback);
        feedback.setOnClickListener(this);

        // 准确按钮
        TextView btOcrSuccess = rootView.findViewById(R.id.btOcrSuccess);
        btOcrSuccess.setOnClickListener(this);

        // 不准按钮
        TextView btOcrFail = rootView.findViewById(R.id.btOcrFail);
        btOcrFail.setOnClickListener(this);

        // 图片标题
        TextView picInfo = rootView.findViewById(R.id.picTitle);
        // The times are added to the title only when both are positive, so a zero value hides
        // them.
        if (totalElapse > 0 && apiElapse > 0) {
            // For example, apiElapse 120 and totalElapse 350 append "(120,350)" to the title.
            picInfo.append("(" + apiElapse + "," + totalElapse + ")");
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Success and fail differ only in the flag passed to `logAnalysis`, which is logged as
        // "right" or "wrong".
        switch (v.getId()) {
            case R.id.btOcrSuccess:
                logAnalysis(true);
                if (activity != null) {
                    activity.popBackStackToRoot();
                }
                break;
            case R.id.btOcrFail:
                logAnalysis(false);
                if (activity != null) {
                    activity.popBackStackToRoot();
                }
                break;
            case R.id.feedback:
                if (activity == null) {
                    return;
                }
                // The dialog gets the annotated bitmap and current text. Keeping it in the field
                // lets `onDestroy` and `isLoadingEnabled` check whether it is showing.
                feedbackDialog = new FeedbackDialog(activity);
                feedbackDialog.setCanceledOnTouchOutside(true);
                feedbackDialog.image = previewBitmap;
                feedbackDialog.ocrResult = resultText;
                feedbackDialog.hint = getString(R.string.correct_result_hint);
                feedbackDialog.callback = new FeedbackCallback(this);
                feedbackDialog.show();
                break;
        }
    }

    /**
     * Builds a record from the fragment's fields and formats one analysis line for it. The line
     * goes to a `RecordWriteTask` on the service's executor. The record is returned even when no
     * activity or service is present to write the line.
     */
    public final RecognizeRecord logAnalysis(boolean result) {
        RecognizeRecord record = new RecognizeRecord();
        record.startTime = startTime;
        record.recognizeContent = resultText;
        record.apiElapse = apiElapse;
        record.totalElapse = totalElapse;
        // The cast requires the held engine to be a `PlateOcrEngine`, otherwise it throws
        // `ClassCastException`.
        record.sdkName = ((PlateOcrEngine) EngineHolder.getInstance().engine).getModelName();

        record.sdkFuncFlag = FeatureFlagStore.getFeatureFlag();
        record.resultCode = resultType;

        String typeString;
        switch (resultType) {
            case 1:
                typeString = getString(R.string.type_video);
                break;
            case 3:
                typeString = getString(R.string.type_take_pic);
                break;
            default:
                typeString = getString(R.string.type_pic);
                break;
        }

        // The image name is rebuilt from `startTime` with the same formatter the annotator used
        // for the JPEG file name.
        String logLine = String.format("ANALYSIS-> %s start time: %s; sdk name: %s; sdk feature flag: %d; " +
                        "api elapse time: %d ms; total elapse time: %d ms; result: %s; image name: %s.jpg\n" +
                        "ocr content: %s\n\n\n",
                typeString, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS").format(new Date(record.startTime)),
                record.sdkName, record.sdkFuncFlag, record.apiElapse, record.totalElapse, result ? "right" : "wrong",
                FeatureUtils.formatTimestamp(startTime), record.recognizeContent);

        if (activity != null) {
            OcrDemoService service = activity.service;
            if (service != null) {
                service.executor.execute(new RecordWriteTask(startTime, logLine));
            }
        }

        return record;
    }

    @Override
    public boolean isLoadingEnabled() {
        // Returns false on both paths. The early return keeps the saved JPEG while the feedback
        // dialog is open.
        if (feedbackDialog != null && feedbackDialog.isShowing()) {
            return false;
        }

        String imageName = FeatureUtils.formatTimestamp(startTime);
        String recordDir = OcrDatabase.getRecordDir(startTime).getAbsolutePath();
        File imageFile = new File(recordDir + File.separator + imageName + ".jpg");
        // Deletes the JPEG the annotator saved for this start time, and ignores any failure.
        if (imageFile.exists()) {
            try {
                // noinspection ResultOfMethodCallIgnored
                imageFile.delete();
            } catch (Exception ignore) {
            }
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a showing feedback dialog so it does not outlive the fragment.
        if (feedbackDialog != null && feedbackDialog.isShowing()) {
            feedbackDialog.dismiss();
        }
    }

    /**
     * Bound to the main looper, so the background annotator and upload callbacks can update views
     * through it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (activity != null) {
                    // Views are looked up through the activity, and nothing happens when there is
                    // no activity.
                    ImageView previewView = activity.findViewById(R.id.previewView);
                    if (previewView != null) {
                        previewView.setImageBitmap(previewBitmap);
                    }

                    TextView contentView = activity.findViewById(R.id.tvOcrResult);
                    if (contentView != null) {
                        contentView.setText(resultText);
                    }
                }
            } else if (msg.what == 1) {
                // `UploadCallback` sends the upload outcome as a boxed boolean in `obj`.
                boolean result = (boolean) msg.obj;
                String text = getString(result ? R.string.upload_success : R.string.upload_fail);

                PromptDialog dialog = new PromptDialog(activity, getString(R.string.prompt), text);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                // The OK action passes the same outcome on, so `UploadResultListener` decides
                // whether to leave the screen.
                dialog.setOkAction(getString(R.string.confirm), new UploadResultListener(OcrResultFragment.this, result));
                dialog.show();
            }
        }
    };
}
