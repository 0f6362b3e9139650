package app.upload;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.LogUtils;
import app.ocr.db.OcrDatabase;

import com.lorrevan.ocr_demo.service.OcrDemoService;

/**
 * Uploads the record files and saved images of the record folders that were not sent yet. Sent
 * files are listed in uploaded.txt in the base folder as path and size, so each is sent once, and a
 * record file again only after lines were added to it.
 */
public class AutoUploadTask implements Runnable {

    public final OcrDemoService service;
    /**
     * True only while run executes; reset in finally, also after a failure.
     */
    public volatile boolean running = false;

    public AutoUploadTask(OcrDemoService service) {
        this.service = service;
    }

    @Override
    public void run() {
        running = true;
        try {
            File sentList = new File(OcrDatabase.getBaseDir() + "uploaded.txt");
            List<String> sent = sentList.exists()
                    ? Files.readAllLines(sentList.toPath(), StandardCharsets.UTF_8)
                    : new ArrayList<String>();
            File[] days = new File(OcrDatabase.getBaseDir() + "record").listFiles();
            // A missing folder, or a day entry that is not a folder, lists as null and is skipped.
            for (File day : days == null ? new File[0] : days) {
                File[] files = day.listFiles();
                for (File file : files == null ? new File[0] : files) {
                    // The size is part of the key, so a record file that grew gets a new key and
                    // is sent whole again. The old key stays listed.
                    String key = file.getAbsolutePath() + ":" + file.length();
                    if (sent.contains(key)) {
                        continue;
                    }
                    String name = day.getName() + "/" + file.getName();
                    // The slash in "day/file" is encoded as %2F. A non-200 answer leaves the file
                    // unlisted for the next run.
                    if (ImageUploadTask.post("file?name=" + URLEncoder.encode(name, "UTF-8"),
                            Files.readAllBytes(file.toPath()))) {
                        sent.add(key);
                        // Appended right after each success, so a later failure in the pass does
                        // not resend this file.
                        try (FileOutputStream out = new FileOutputStream(sentList, true)) {
                            out.write((key + "\n").getBytes("UTF-8"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the whole pass; the remaining files wait for the next run.
            LogUtils.w("AutoUploadTask", "upload stopped: " + e);
        } finally {
            running = false;
        }
    }
}
