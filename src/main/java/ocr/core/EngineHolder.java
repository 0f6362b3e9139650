/*
 * Lazily created holder that hands out OCR engines by type. Only type 0 is served: it returns the
 * shared PlateOcrEngine, created on first request under a lock on that class. Every other type
 * gets null.
 */
package ocr.core;

import ocr.core.impl.PlateOcrEngine;

public class EngineHolder {
    public Sdk engine = null;
    public static EngineHolder instance;

    public static synchronized EngineHolder getInstance() {
        if (instance == null) {
            instance = new EngineHolder();
        }
        return instance;
    }

    public Sdk getEngine(int type) {
        switch (type) {
            case 0:
                //车牌识别接口
                synchronized (PlateOcrEngine.class) {
                    if (PlateOcrEngine.instance == null) {
                        PlateOcrEngine.instance = new PlateOcrEngine();
                    }
                    return PlateOcrEngine.instance;
                }
            default:
                return null;
        }
    }

}
