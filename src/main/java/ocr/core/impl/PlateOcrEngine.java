/*
 * Plate-recognition Sdk that wraps the shared OcrPredictor through static fields. initPredictor,
 * under the predictor's lock, authorizes first and then loads models and labels, recording a
 * status in OcrPredictor.initStatus. releasePredictor clears the predictor, the loaded flag and
 * the singleton, so the next EngineHolder request builds a fresh engine. The one-path and two-path
 * init methods only log and return false.
 */
package ocr.core.impl;

import android.content.Context;
import android.util.Log;

import com.lorrevan.authzlib.AuthzManager;
import com.lorrevan.ocr.OcrPredictorNative;

import app.LogUtils;
import app.logging.AppLog;

import app.ocr.core.AuthHelper;
import app.ocr.core.OcrPredictor;

import ocr.core.Sdk;

public class PlateOcrEngine implements Sdk {
    /**
     * Static and overwritten by each constructor call with whatever OcrPredictor.instance holds at
     * that moment.
     */
    public static OcrPredictor predictor=null;
    public static boolean loaded = false;
    public static PlateOcrEngine instance=null;
    public PlateOcrEngine() {
        predictor = OcrPredictor.instance;
    }

    @Override
    public boolean initPredictor() {
        // 初始化模型
        AppLog.log("DemoOcr", "initModel");
        OcrPredictor current = predictor;
        // With no predictor, or after a successful load, the body is skipped and the current
        // loaded value is returned.
        if (current != null && !loaded) {
            Context context = LogUtils.appContext;
            boolean result;
            synchronized (current) {
                OcrPredictorNative nativePredictor = current.nativePredictor;
                result = true;
                // 原生预测器未就绪时先授权，再加载模型和标签
                if (!(nativePredictor != null && OcrPredictor.loaded)) {
                    OcrPredictorNative.b();
                    current.context = context;
                    int authResult = AuthHelper.startAuth(context, "Raccoon-100-Plate");
                    int authzState = -1;
                    if (authResult != 0) {
                        // Status codes: -1 if auth cannot start or no auth manager exists,
                        // otherwise the isAuthz value, where 0 is success. A failed model load
                        // sets -2 and a failed label load sets -3.
                        OcrPredictor.initStatus = -1;
                        result = false;
                    } else {
                        AuthzManager manager = AuthHelper.authManager;
                        if (manager != null) {
                            authzState = manager.isAuthz();
                            if (authzState != 0) {
                                Log.e("Auth", "doSNAuth SN auth failed " + authzState);
                            } else {
                                Log.d("Auth", "doSNAuth SN already auth");
                            }
                        }
                        OcrPredictor.initStatus = authzState;
                        if (authzState == 0) {
                            // Each step's outcome is stored in OcrPredictor.loaded, so labels load
                            // only after models succeed, and a label failure leaves the shared
                            // flag false.
                            if (!(OcrPredictor.loaded = current.initModels(context))) {
                                Log.e("Predictor", "loadModel failed");
                                OcrPredictor.initStatus = -2;
                                result = false;
                            } else if (!(OcrPredictor.loaded = current.loadLabels(context))) {
                                Log.e("Predictor", "loadLabel failed");
                                OcrPredictor.initStatus = -3;
                                result = false;
                            }
                        } else {
                            result = false;
                        }
                    }
                }
            }
            // Written outside the predictor lock, so it reflects this call's result.
            loaded = result;
        }
        return loaded;
    }

    @Override
    public boolean initPredictorPath(String modelDir) {
        AppLog.log("DemoOcr", "initModel(one param)");
        return false;
    }

    @Override
    public boolean initPredictorPaths(String detModelDir, String recModelDir) {
        AppLog.log("DemoOcr", "initModel(two params)");
        return false;
    }

    @Override
    public synchronized void releasePredictor() {
        AppLog.log("DemoOcr", "releaseModel");
        // The predictor is released only if a load succeeded, but the fields below are reset in
        // every case.
        if (predictor != null && loaded) {
            predictor.release();
        }
        predictor = null;
        loaded = false;
        instance=null;
    }

    @Override
    public int getModelType() {
        // Reports type 2 while a predictor is held and 0 after release. getModelName likewise
        // returns null once the predictor is cleared.
        int modelType = 0;
        if (predictor != null) {
            modelType= 2;
        }
        return modelType;
    }

    @Override
    public String getModelName() {
        String modelName = null;
        if (predictor != null) {
            modelName= "Raccoon 100-Plate";
        }
        return modelName;
    }
}
