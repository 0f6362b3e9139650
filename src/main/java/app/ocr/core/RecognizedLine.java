/*
 * A line from the native predictor, holding dictionary label indices, a confidence and points;
 * toOcrResults later converts it.
 */
package app.ocr.core;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class RecognizedLine {
    public List<Point> points = new ArrayList<Point>();
    public float confidence = 0.0f;
    public List<Integer> labelIndices = new ArrayList<Integer>();
}
