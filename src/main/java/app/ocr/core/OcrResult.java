/*
 * Holds one recognised text line with its text, its confidence and its points; toString labels the
 * text as result.
 */
package app.ocr.core;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class OcrResult {
    public List<Point> points = new ArrayList<Point>();
    public String text = "";
    public float confidence = 0.00f;

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("OcrResult{");
        sb.append("points=").append(points.toString());
        sb.append(", result='").append(text).append('\'');
        sb.append(", confidence=").append(confidence);
        sb.append('}');
        return sb.toString();
    }
}
