package com.lorrevan.ocr_demo;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import app.ocr.db.OcrDatabase;
import lib.common.data.prefs.PreferenceStore;
import lib.common.util.LogUtils;
import app.logging.AppLog;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        LogUtils.appContext = this;
        LogUtils.w("ComUtils", "V1.3.202204150");
        LogUtils.w("ComUtils", "@copyright Acme");

        //日志配置
        String logDir = OcrDatabase.getBaseDir() + "logs";
        // The literal is never empty, so the prefix is always "ocrDemo/".
        AppLog.folderPrefix = TextUtils.isEmpty("ocrDemo") ? "" : "ocrDemo/";
        File logFolder = new File(logDir);
        if (!logFolder.exists()) {
            // The log folder must exist before the configurator opens its file appender.
            logFolder.mkdirs();
        }
        AppLog.configurator = new LogConfigurator();
        AppLog.configurator.setFileName(logDir + File.separator + "logcat.txt");
        AppLog.configurator.setLevel("org.apache", Level.ERROR);
        AppLog.configurator.setFilePattern("%d%m%n");
        AppLog.configurator.setLogCatPattern("%m");
        AppLog.configurator.setUseLogCatAppender(false);
        AppLog.enabled = true;
        // Logs rotate at 1 MiB per file with up to 5 backups, so they take about 6 MiB at most.
        AppLog.configurator.setMaxFileSize(1048576);
        AppLog.configurator.setMaxBackupSize(5);
        AppLog.configurator.configure();
        AppLog.logger = Logger.getLogger(AppLog.class);

        // Shared preferences come from the package-named file in private mode, and they are set
        // only once per process.
        if (PreferenceStore.preferences == null) {
            Context context = LogUtils.appContext;
            if (context != null) {
                PreferenceStore.preferences = context.getSharedPreferences(context.getPackageName(), 0);
            }
        }
    }
}
