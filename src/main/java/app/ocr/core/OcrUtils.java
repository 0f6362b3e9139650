/*
 * Shared helpers for the OCR pipeline: loading the class resolves a working folder on external
 * storage and tries to create it, and static methods turn EXIF orientation into a rotated bitmap,
 * copy asset trees to disk, save JPEGs and reduce recognition results to plate numbers.
 * filterResults works in two passes: it first keeps each high-confidence result whose text yields
 * a plate, and only when none does it joins all high-confidence texts in list order and tries
 * extraction once on the joined string.
 */
package app.ocr.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class OcrUtils {

    /**
     * Absolute path of the working folder, fixed once by the static block on first use of the
     * class.
     */
    public static final String workDir;
    static {
        workDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "iOcr";

        File file = new File(workDir);
        // Creation is tried only when the folder is absent, and a failure is only logged, so
        // workDir can name a folder that does not exist.
        if (!file.exists() && !file.mkdirs()) {
            Log.e("Predictor", "Make dir failed");
        }
    }

    /**
     * Builds a Matrix for the EXIF orientation and renders a new bitmap from it. NORMAL and any
     * unlisted value return the same instance untouched. On success the input bitmap is recycled
     * and must not be used again. On OutOfMemoryError null is returned and the input is left
     * unrecycled.
     */
    public static Bitmap rotateBitmap(Bitmap mBitmap, int orientation) {

        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                // 普通
                return mBitmap;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                // 水平翻转
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                // 180度旋转
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // 垂直翻转
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // 顺时针90度后水平翻转
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                // 顺时针90度
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                // 逆时针90度后水平翻转
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // 顺时针270度
                matrix.setRotate(-90);
                break;
            default:
                return mBitmap;
        }

        Bitmap outBm = null;
        try {
            // Filtering is on for smooth resampling, and the output size follows the matrix. For
            // example, a 640x480 input with ROTATE_90 gives a 480x640 bitmap.
            outBm = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(),
                    matrix, true);
            // The source is freed only after the new bitmap exists, so a failed createBitmap
            // leaves it intact.
            mBitmap.recycle();
            return outBm;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Recursively mirrors an asset folder into outDir and returns at once on an empty path. Any
     * exception, including a failed listing, stops the remaining children and is only printed, so
     * a partial copy can stay on disk.
     */
    public static void copyAssetsDir(Context context, String assetsDir, String outDir) {
        if (assetsDir.isEmpty() || outDir.isEmpty()) return;
        try {
            File dir = new File(outDir);
            if (!dir.exists()) {
                new File(outDir).mkdirs();
            }

            String[] children = context.getAssets().list(assetsDir);
            for (String child : children) {
                // The same child name is joined onto both paths, so the output tree has the same
                // shape as the asset tree.
                String currAssetDir = assetsDir + File.separator + child;
                String currOutDir = outDir + File.separator + child;
                // An asset path that lists children is a folder.
                if (context.getAssets().list(currAssetDir).length > 0) {
                    copyAssetsDir(context, currAssetDir, currOutDir);
                } else {
                    copyAsset(context, currAssetDir, currOutDir);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 99, replacing any existing file. Failures are only
     * logged; the stream is closed either way.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 99, out);
            out.flush();
        } catch (Exception e) {
            Log.e("Predictor", "Exception = " + e);
        }
    }

    /**
     * Streams one asset to dstFile, truncating any existing file. The parent folder must already
     * exist; copyAssetsDir creates it before calling here. Errors are printed and not rethrown.
     */
    public static void copyAsset(Context context, String srcFile, String dstFile) {
        if (srcFile.isEmpty() || dstFile.isEmpty()) return;

        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(context.getAssets().open(srcFile));
            out = new BufferedOutputStream(new FileOutputStream(new File(dstFile)));
            int len = -1;
            byte[] b = new byte[1024];
            // read returns -1 at end of stream, and only len bytes are written because the last
            // chunk can be short. For example, a 2500-byte asset goes out as 1024, 1024 and 452
            // bytes.
            while ((len = in.read(b)) != -1) {
                out.write(b, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a new list, but it rewrites the text field of accepted input results in place. The
     * confidence test is strictly greater than 0.85, so exactly 0.85 is dropped. An empty input
     * gives an empty list.
     */
    public static ArrayList<OcrResult> filterResults(ArrayList<OcrResult> results){
        ArrayList<OcrResult> list=new ArrayList<>();

        StringBuffer content=new StringBuffer();
        for (OcrResult result:results) {
            //高置信度
            if(null!=result.text&&result.text.length()>0
                    &&result.confidence>0.85f){
                // A null return is treated as no plate, and that result is skipped.
                String plate= PlateMatcher.extractPlate(result.text);
                if(null!= plate){
                    result.text=plate;
                    list.add(result);
                }
            }
        }
        //如果识别结果过滤后车牌号为空,则按照位置重组完整车牌号
        if(list.size()<1){
            for (OcrResult result:results) {
                //高置信度
                if(null!=result.text&&result.text.length()>0
                        &&result.confidence>0.85f){
                    content.append(result.text);
                }
            }
            String info=content.toString();
            // Seven characters is the minimum joined length before extraction is tried. A plate
            // found there is added with fixed confidence 0.98.
            if(content.length()>=7){
                info= PlateMatcher.extractPlate(content.toString());
                // Only text and confidence are set on the built result.
                OcrResult result=new OcrResult();
                result.text=info;
                result.confidence=0.98f;
                if(null!=info)
                    list.add(result);
            }
        }
        return list;
    }

}
