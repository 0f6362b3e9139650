/*
 * Compresses one bitmap to a JPEG at quality 100 and posts it to the path image?name=…&text=…. It
 * then reports true to the callback only when the server answers 200. Any exception during
 * compression or posting is logged and reported as false. The static post method also sends files
 * for AutoUploadTask.
 */
package app.upload;

import android.graphics.Bitmap;

import com.lorrevan.ocr_plate_demo.R;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.LogUtils;

/**
 * Uploads one image with its corrected text to the upload server and reports the result.
 */
public class ImageUploadTask implements Runnable {

    public interface Callback {
        void onUploadResult(boolean result);
    }

    public final String name;
    public final Bitmap image;
    public final String text;
    public final Callback callback;

    public ImageUploadTask(String name, Bitmap image, String text, Callback callback) {
        this.name = name;
        this.image = image;
        this.text = text;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Stays false if anything below throws, so a non-null callback is still called once, with
        // false.
        boolean result = false;
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
            // Both values are URL-encoded, so a name such as "a b" is sent as "a+b". A null text
            // is sent as an empty text= value.
            result = post("image?name=" + URLEncoder.encode(name, "UTF-8")
                    + "&text=" + URLEncoder.encode(text == null ? "" : text, "UTF-8"), jpeg.toByteArray());
        } catch (Exception e) {
            LogUtils.w("ImageUploadTask", "upload failed: " + e);
        }
        if (callback != null) {
            callback.onUploadResult(result);
        }
    }

    /**
     * Posts the body to the upload server address (string upload_server_url) plus the path; true
     * when the server answers 200.
     */
    public static boolean post(String path, byte[] body) throws Exception {
        // Needs LogUtils.appContext to be set before any upload.
        URL url = new URL(LogUtils.appContext.getString(R.string.upload_server_url) + "/" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The Content-Length is fixed to the body size, so the body is streamed instead of
            // buffered.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Only exactly 200 counts as success; a 201 or a redirect gives false.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            // Runs even when writing the body throws, so the connection is always released.
            connection.disconnect();
        }
    }
}
