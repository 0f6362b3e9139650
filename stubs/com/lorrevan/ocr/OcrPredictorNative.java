// Stand-in for the native OCR engine (OcrPredictorNative over its native library), which is not
// available here. It is a plain engine that finds no text: predict() returns no lines.
package com.lorrevan.ocr;

import android.graphics.Bitmap;

import java.util.ArrayList;

import app.ocr.core.RecognizedLine;

public class OcrPredictorNative {

    public static class Config {
        public int cpuThreadNum;
        public int cpuPowerMode;
        public int modelType;
        public String detModelPath;
        public String recModelPath;
        public String clsModelPath;
        public int runMode;
    }

    /** Handle of the loaded engine; 0 once released. */
    public long nativePointer = 0;

    public final Config config;

    public OcrPredictorNative(Config config) {
        this.config = config;
        this.nativePointer = 1;
    }

    /** Loads the native library; there is none to load here. */
    public static void b() {
    }

    /** Finds no text in the image. */
    public ArrayList<RecognizedLine> predict(Bitmap image) {
        return new ArrayList<>();
    }

    public void release() {
        nativePointer = 0;
    }
}
