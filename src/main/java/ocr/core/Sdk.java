package ocr.core;

/**
 * An OCR engine that EngineHolder hands out.
 */
public interface Sdk {

    boolean initPredictor();

    boolean initPredictorPath(String modelDir);

    boolean initPredictorPaths(String detModelDir, String recModelDir);

    void releasePredictor();

    int getModelType();

    String getModelName();
}
