/*
 * Checks two plate rules with JUnit under Robolectric. extractPlate must turn one string into a
 * plate or null. filterResults receives lists of OcrResult built by result and results, and must
 * keep confident plates or, when no line holds a plate, join confident pieces into one plate.
 */
package com.lorrevan.ocr_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.ocr.core.OcrResult;
import app.ocr.core.OcrUtils;
import app.ocr.core.PlateMatcher;

/** The plate rules recognition rests on: PlateMatcher.extractPlate and OcrUtils.filterResults. */
@RunWith(RobolectricTestRunner.class)
public class PlateRulesTest {

    /**
     * Unicode escapes keep these single characters independent of the source file's encoding.
     */
    static final String JING = "\u4EAC", YUE = "\u7CA4", XUE = "\u5B66";

    @Test
    public void extractPlateMatchesWholeOrTakesTheLastPlate() {
        // The separator dot is dropped and a leading space is trimmed, while a trailing XUE after
        // four digits still counts as a plate.
        assertEquals(JING + "A12345", PlateMatcher.extractPlate(JING + "A·12345"));
        assertEquals(YUE + "B1234" + XUE, PlateMatcher.extractPlate(" " + YUE + "B1234" + XUE));
        assertEquals(JING + "AD12345", PlateMatcher.extractPlate(JING + "AD12345"));
        // When two plates appear in one string, the later one is returned.
        assertEquals(YUE + "B54321", PlateMatcher.extractPlate(JING + "A12345 " + YUE + "B54321"));
        // Four digits after one letter is too short, a missing leading character gives null, and a
        // lower-case letter is rejected.
        assertNull(PlateMatcher.extractPlate(JING + "A1234"));
        assertNull(PlateMatcher.extractPlate("AA123456"));
        assertNull(PlateMatcher.extractPlate(JING + "a12345"));
    }

    static OcrResult result(String text, float confidence) {
        OcrResult r = new OcrResult();
        r.text = text;
        r.confidence = confidence;
        return r;
    }

    /**
     * List.of alone is immutable, so the varargs are copied into a mutable ArrayList.
     */
    static ArrayList<OcrResult> results(OcrResult... rs) {
        return new ArrayList<>(List.of(rs));
    }

    @Test
    public void filterKeepsConfidentPlatesOnly() {
        // The first line has the highest confidence but no plate. The second keeps only the plate
        // text, without the stray x. The valid plate at 0.85 is not kept.
        List<OcrResult> out = OcrUtils.filterResults(results(result("no plate", 0.99f),
                result("x" + JING + "A12345", 0.9f), result(YUE + "B54321", 0.85f)));
        assertEquals(1, out.size());
        assertEquals(JING + "A12345", out.get(0).text);
    }

    @Test
    public void filterJoinsConfidentPiecesWhenNoLineHoldsAPlate() {
        // JING+"A" and "12345" are not plates on their own, but joined in order they make
        // JING+"A12345". The "99" at 0.5 is left out of the join. The expected 0.98 is neither the
        // mean (0.925) nor the maximum (0.95) of the joined pieces.
        List<OcrResult> out = OcrUtils.filterResults(results(result(JING + "A", 0.9f), result("12345", 0.95f),
                result("99", 0.5f)));
        assertEquals(1, out.size());
        assertEquals(JING + "A12345", out.get(0).text);
        assertEquals(0.98f, out.get(0).confidence, 0f);

        // Pieces that join to JING+"A123" are too short for a plate, so the list comes back empty.
        assertTrue(OcrUtils.filterResults(results(result(JING + "A", 0.9f), result("123", 0.95f))).isEmpty());
        // Seven joined characters that hold no plate give nothing.
        assertTrue(OcrUtils.filterResults(results(result("ABCDEFG", 0.9f))).isEmpty());
    }
}
