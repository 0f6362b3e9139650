/*
 * Wraps a native OCR predictor as a shared singleton. initModels copies the model files from
 * assets into the cache and creates the native object; loadLabels reads the dictionary that maps
 * label indices to text; runOcr rotates a bitmap, predicts and converts the lines into OcrResult
 * objects. release frees the native object, clears the labels and uninitialises the auth manager.
 * The static loaded flag gates runOcr, but this class only ever sets it to false. ResultHandler
 * saves each posted task's image and a text dump of its results.
 */
package app.ocr.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.lorrevan.ocr.OcrPredictorNative;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import text.StringHelper;

public class OcrPredictor {
    public static boolean loaded=false;
    /**
     * initModels passes modelIndex+1 as modelType, so the default of -1 yields 0.
     */
    public static int modelIndex=-1;
    public static int initStatus=0;
    public OcrPredictorNative nativePredictor= null;
    /**
     * One entry per dictionary line; a label index from the native model selects the entry at that
     * position.
     */
    public Vector<String> labels = new Vector<String>();
    public static OcrPredictor instance=new OcrPredictor();
    public Context context;
    /**
     * Pairs an analysed bitmap with its results, and is sent to ResultHandler as Message.obj.
     */
    public class OcrTask
    {
        public Bitmap image;
        public ArrayList<OcrResult> results;
    }

    public class ResultHandler extends Handler {
        public ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only message code 1 is handled. Free space goes from bytes to MiB through two
            // divisions, and files are written only above 1024 MiB, that is, with more than 1 GiB
            // free.
            if (msg.what == 1) {

                final OcrTask task=(OcrTask)msg.obj;
                File sdcardDir =Environment.getExternalStorageDirectory();
                StatFs sf = new StatFs(sdcardDir.getPath());
                long freeSize = sf.getAvailableBytes();
                freeSize = freeSize / 1024;
                freeSize = freeSize / 1024;
                float size = freeSize;
                Log.i("Predictor", "getSDFreeSize = " + size);

                if (size > 1024)
                {
                    // Files are written on a new thread so the main looper is not blocked.
                    Thread t=new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The current time in milliseconds names all files of one task, so the
                            // image and its .txt pair up.
                            String baseName = String.valueOf(new Date().getTime());

                            Bitmap srcImage = task.image;
                            ArrayList<OcrResult> results = task.results;
                            String parentPath = OcrUtils.workDir;
                            String tmpFileName = parentPath+File.separator+ baseName +".jpg";
                            OcrUtils.saveBitmap(srcImage, tmpFileName);
                            // A task with no results also gets a second image copy prefixed
                            // not_detect.
                            if(results == null || results.size() <= 0)
                            {
                                OcrUtils.saveBitmap(srcImage, parentPath+File.separator+ "not_detect"+baseName +".jpg");
                            }

                            String path = StringHelper.concatTwo(baseName, ".txt");
                            if (path == null)
                                Log.d("Predictor","backupAuthFile  no file backup ");
                            else
                            {
                                File resultFile = new File(StringHelper.concatThree(parentPath,File.separator, path));

                                if(!resultFile.exists()){
                                    try {
                                        resultFile.createNewFile();
                                    } catch (IOException e) {
                                        Log.e("Predictor","create file failed");
                                        return;
                                    }
                                }

                                // Each line reads "n: text confidence; Points: (x,y) ...",
                                // numbered from 1; e.g. "1: AB 0.9; Points: (10,20) (30,40) ".
                                StringBuffer sbResult = new StringBuffer("");
                                for (int i = 0; results != null && i < results.size(); i++)
                                {
                                    OcrResult ocrResult = results.get(i);
                                    StringBuilder sbLine = new StringBuilder("");
                                    sbLine.append(ocrResult.text);
                                    sbLine.append(" ");
                                    sbLine.append(ocrResult.confidence);
                                    sbLine.append("; Points: ");
                                    for (Point p : ocrResult.points)
                                    {
                                        sbLine.append("(");
                                        sbLine.append(p.x);
                                        sbLine.append(",");
                                        sbLine.append(p.y);
                                        sbLine.append(") ");
                                    }
                                    sbResult.append((i + 1));
                                    sbResult.append(": ");
                                    sbResult.append(sbLine.toString());
                                    sbResult.append("\n");
                                }
                                try (FileOutputStream outputStream = new FileOutputStream(resultFile)) {
                                    outputStream.write(sbResult.toString().getBytes());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    t.start();

                }
            }
        }
    }
    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends the
     * message.
     */
    public ResultHandler handler = new ResultHandler(Looper.getMainLooper());

    /**
     * Builds each result's text by joining the labels at the line's indices. An index outside the
     * label list is logged and becomes one space, so an empty label list turns every index into a
     * space. The points list holds the same Point objects as the line.
     */
    public final ArrayList<OcrResult> toOcrResults(ArrayList<RecognizedLine> recognizedLines)
    {
        ArrayList<OcrResult> results = new ArrayList<OcrResult>();
        for (RecognizedLine line : recognizedLines)
        {
            StringBuffer sbText=new StringBuffer();
            OcrResult result = new OcrResult();
            List<Integer> wordIndexes = line.labelIndices;
            for (int wordIndex : wordIndexes)
            {
                String label=" ";
                if (wordIndex >= 0 && wordIndex < labels.size())
                    label = labels.get(wordIndex);
                else {
                    Log.e("Predictor","Word index is not in label list:"+wordIndex);
                }
                sbText.append(label);
            }
            result.text=sbText.toString();
            result.confidence = line.confidence;
            Log.d("Predictor", "ocrResult :" + result);
            for (Point point : line.points){
                result.points.add(point);
            }
            results.add(result);
        }
        return results;
    }

    /**
     * Calls the native release only while the pointer is positive, then zeroes it. The method can
     * run repeatedly, and before any init.
     */
    public void release(){
        if(nativePredictor!=null)
        {
            if(nativePredictor.nativePointer>0) {
                nativePredictor.release();
                nativePredictor.nativePointer=0;
            }
            nativePredictor=null;
        }
        if(labels!=null)
            labels.clear();

        if(null!=AuthHelper.authManager)
        {
            AuthHelper.authManager.uninitialize();
        }
        loaded=false;
    }

    /**
     * Synchronized, so only one prediction runs at a time. Returns null when the predictor is not
     * ready or rotation fails; otherwise it returns the filtered results. The input is first
     * copied to a mutable ARGB_8888 bitmap, and rotation and prediction work on that copy.
     */
    public synchronized ArrayList<OcrResult> runOcr(Bitmap image, int orientation) {
        if (image == null || nativePredictor == null || !loaded)
        {
            Log.e("Predictor", "runOcrPredictor module not loaded");
            return null;
        }

        ArrayList<OcrResult> results=null;
        ArrayList<RecognizedLine> recognizedLines;
        Bitmap rotatedImage=image.copy(Bitmap.Config.ARGB_8888, true);
        Date startTime=new Date();
        if (orientation != 0)
            rotatedImage=OcrUtils.rotateBitmap(rotatedImage,orientation);
        if (rotatedImage == null)
            return null;

        recognizedLines=nativePredictor.predict(rotatedImage);
        
        Date endTime=new Date();
        float processTime = (endTime.getTime()-startTime.getTime())/1.0f;

        results=toOcrResults(recognizedLines);
        Log.i("Predictor", "runOcrPredictor[stat] Inference Time: " + processTime + " ;Box Size "+recognizedLines.size());
        return OcrUtils.filterResults(results);
    }


    /**
     * Reads the whole asset in one read sized by available(), then splits it on newlines, so label
     * i is line i. split drops trailing empty strings, and with CRLF endings each label keeps its
     * carriage return. Returns false when the asset cannot be read.
     */
    public final boolean loadLabels(Context context) {
        labels.clear();
        try{
            InputStream is=context.getAssets().open("labels/dictionary_all.txt");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String text = new String(buffer);
          for (String s :text.split("\n")) {
              labels.add(s);
          }
          Log.i("Predictor", "Word label size: " + labels.size());
            return true;
        } catch (Exception e) {
            Log.e("Predictor", e.getMessage());
        }
        return false;
    }



    /**
     * Calls release first, which clears the labels and leaves loaded false, so loadLabels must run
     * again afterwards. It then copies the models asset folder into the cache and points the
     * config at the three model files there.
     */
    public final boolean initModels(Context appContext) {
        release();
        String modelPath=appContext.getCacheDir()+"/models";
        OcrUtils.copyAssetsDir(appContext,"models",modelPath);
        if (modelPath.isEmpty()) {
            return false;
        }

        OcrPredictorNative.Config config = new OcrPredictorNative.Config();
        config.cpuThreadNum = 4;
        config.cpuPowerMode = 2;
        config.modelType = modelIndex+1;
        config.detModelPath = StringHelper.concatThree(modelPath,File.separator,"det2.10.nb");
        config.recModelPath = StringHelper.concatThree(modelPath,File.separator,"rec2.10.nb");
        config.clsModelPath = StringHelper.concatThree(modelPath,File.separator,"cls2.10.nb");

        config.runMode = 2;
        nativePredictor=new OcrPredictorNative(config);
        return true;
    }


}
