/*
 * Sets up app-wide state when the process starts: the log helper's context, a log4j file logger
 * writing to a logs folder under the database base directory, and the shared preferences behind
 * the feature flags. This runs before any activity, so MainActivity and the fragments can log and
 * read flags.
 */
package com.lorrevan.ocr_demo;

import android.app.Application;
import android.content.Context;

import app.ocr.db.OcrDatabase;
import app.LogUtils;
import ocr.config.FeatureFlagStore;
import app.logging.AppLog;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // The context must be stored first, since the log calls below and the preferences setup
        // further down read it.
        LogUtils.appContext = this;
        // Writes two fixed identification lines at warning level.
        LogUtils.w("ComUtils", "V1.3.202204150");
        LogUtils.w("ComUtils", "@copyright Acme");

        //日志配置
        String logDir = OcrDatabase.getBaseDir() + "logs";
        AppLog.logPrefix = "ocrDemo/";
        File logFolder = new File(logDir);
        if (!logFolder.exists()) {
            // The folder must exist before log4j opens its file in it.
            logFolder.mkdirs();
        }
        AppLog.logConfigurator = new LogConfigurator();
        AppLog.logConfigurator.setFileName(logDir + File.separator + "logcat.txt");
        AppLog.logConfigurator.setLevel("org.apache", Level.ERROR);
        AppLog.logConfigurator.setFilePattern("%d%m%n");
        AppLog.logConfigurator.setLogCatPattern("%m");
        AppLog.logConfigurator.setUseLogCatAppender(false);
        AppLog.androidLogEnabled = true;
        // Each log file is capped at 1048576 bytes (1 MiB), with up to 5 older files kept.
        AppLog.logConfigurator.setMaxFileSize(1048576);
        AppLog.logConfigurator.setMaxBackupSize(5);
        AppLog.logConfigurator.configure();
        AppLog.logger = Logger.getLogger(AppLog.class);

        if (FeatureFlagStore.prefs == null) {
            Context context = LogUtils.appContext;
            if (context != null) {
                // Mode 0 is private to this app, and the file is named after the package; it is
                // set only if nothing has set it yet.
                FeatureFlagStore.prefs = context.getSharedPreferences(context.getPackageName(), 0);
            }
        }
    }
}
