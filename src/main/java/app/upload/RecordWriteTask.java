/*
 * Appends one line, as UTF-8 bytes, to record.txt in the folder that OcrDatabase picks for
 * startTime. No newline is added, so the line must carry its own.
 */
package app.upload;

import java.io.File;
import java.io.FileOutputStream;

import app.LogUtils;
import app.ocr.db.OcrDatabase;

/**
 * Appends one analysis line to the day's record file (record.txt in the record folder).
 */
public class RecordWriteTask implements Runnable {

    public final long startTime;
    public final String line;

    public RecordWriteTask(long startTime, String line) {
        this.startTime = startTime;
        this.line = line;
    }

    @Override
    public void run() {
        File file = new File(OcrDatabase.getRecordDir(startTime), "record.txt");
        // Append mode keeps the earlier lines. On failure the line is logged and dropped.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(line.getBytes("UTF-8"));
        } catch (Exception e) {
            LogUtils.w("RecordWriteTask", "write failed: " + e);
        }
    }
}
