/*
 * Runs as the body of the result screen's background observable and prepares what the result
 * screen shows. It first saves the fragment's preview bitmap as a JPEG in the record directory for
 * the fragment's start time. It then draws a closed outline for each plate result onto that same
 * bitmap and joins the result texts into `resultText`. Message 0 to the fragment's handler puts
 * both on screen, and completing the emitter lets the observer dismiss the loading view.
 */
package app.ocr.result;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.lorrevan.ocr_plate_demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.LogUtils;
import app.ocr.db.OcrDatabase;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import ocr.config.FeatureUtils;
import app.ocr.core.OcrResult;

public class ImageAnnotator implements ObservableOnSubscribe<Object> {

    public final OcrResultFragment fragment;

    public ImageAnnotator(OcrResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void subscribe(ObservableEmitter<Object> emitter) {
        // Stops early when the subscription is disposed, so no file is written for a cancelled run.
        if (emitter.isDisposed()) {
            return;
        }

        // The name comes from the start time, so it matches the image name `logAnalysis` logs and
        // the file `isLoadingEnabled` deletes.
        String imageName = FeatureUtils.formatTimestamp(fragment.startTime);
        String recordDir = OcrDatabase.getRecordDir(fragment.startTime).getAbsolutePath();
        File imageFile = new File(recordDir + File.separator + imageName + ".jpg");
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(imageFile);
            // The file is written before any outline is drawn, so the saved JPEG holds the image
            // without outlines. A failed write is only printed, and annotation continues.
            fragment.previewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignore) {
                }
            }
        }

        Resources resources = LogUtils.appContext.getResources();
        int borderWidth = resources.getDimensionPixelOffset(R.dimen.DP_2);
        StringBuilder ocrText = new StringBuilder();

        // The texts are joined with newlines, with none after the last. For example, results "A1"
        // and "B2" give "A1\nB2".
        for (int i = 0, size = fragment.plateResults.size(); i < size; i++) {
            OcrResult plateResult = fragment.plateResults.get(i);
            ocrText.append(plateResult.text);
            if (i < size - 1) {
                ocrText.append("\n");
            }

            List<Point> points = plateResult.points;
            // Colors cycle through the palette by index. With ten entries, result 10 wraps back to
            // entry 0. The palette holds resource ids, which the next line resolves to a color
            // value.
            int color = fragment.colorPalette[i % fragment.colorPalette.length];
            color = resources.getColor(color, null);

            // A result with fewer than four points gets no outline, but its text is still
            // appended.
            if (points.size() >= 4) {
                // The canvas draws straight into the preview bitmap, which therefore has to be
                // mutable. The handler later displays this same bitmap.
                Canvas canvas = new Canvas(fragment.previewBitmap);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(borderWidth);
                paint.setAntiAlias(true);
                paint.setColor(color);
                Path path = new Path();
                Point startPoint = points.get(0);
                path.moveTo(startPoint.x, startPoint.y);
                for (int idx = 1; idx < points.size(); idx++) {
                    Point point = points.get(idx);
                    path.lineTo(point.x, point.y);
                }
                // Drawing back to the first point closes the outline.
                path.lineTo(startPoint.x, startPoint.y);
                canvas.drawPath(path, paint);
            }
        }

        // `resultText` is set before the message is sent, so the main-thread handler reads the
        // finished text.
        fragment.resultText = ocrText.toString();
        fragment.handler.sendEmptyMessage(0);

        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }


}
