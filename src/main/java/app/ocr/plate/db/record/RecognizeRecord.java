/*
 * Holds one recognition test record as public fields for timing, content, result and engine
 * identity. The constructor stamps the start time and captures the current engine's model name and
 * the stored feature flag.
 */
package app.ocr.plate.db.record;

import ocr.config.FeatureFlagStore;
import ocr.core.EngineHolder;
import ocr.core.impl.PlateOcrEngine;

public class RecognizeRecord {
    /**
     * 识别开始时间
     */
    public long startTime = 0L;

    /**
     * 识别API耗时
     */
    public long apiElapse = 0L;

    /**
     * 识别总耗时
     */
    public long totalElapse = 0L;

    /**
     * 识别内容
     */
    public String recognizeContent = "";

    /**
     * sdk名称，为PlateOcrEngine#getModelName方法返回值。
     */
    public String sdkName = "";

    /**
     * sdk功能标志。
     */
    public int sdkFuncFlag = 0;

    /**
     * 自定义识别的简易结果
     */
    public String resultText = "";

    public int resultCode = 1;

    /**
     * 结果备注值
     **/
    public String remark = null;

    public RecognizeRecord() {
        // The start time is the creation moment in milliseconds, and the elapsed fields start at
        // zero until the caller fills them in.
        this.startTime = System.currentTimeMillis();
        this.apiElapse = 0; // 识别API耗时
        this.totalElapse = 0;
        this.recognizeContent = ""; // 识别内容
        // The cast requires EngineHolder's current engine to be a PlateOcrEngine, otherwise
        // construction throws ClassCastException.
        this.sdkName = ((PlateOcrEngine) EngineHolder.getInstance().engine).getModelName();
        this.sdkFuncFlag = FeatureFlagStore.getFeatureFlag();
        this.remark = null;
    }

}
