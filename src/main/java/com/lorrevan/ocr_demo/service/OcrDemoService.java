/*
 * Service that runs a single AutoUploadTask on its own thread pool. onCreate builds the executor
 * and the task, and each start command submits the task only while the task's running flag is
 * false. Binding hands out this service through LocalBinder.
 */
package com.lorrevan.ocr_demo.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.upload.AutoUploadTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OcrDemoService extends Service {

    public ThreadPoolExecutor executor = null;
    public AutoUploadTask ocrTask = null;

    public class LocalBinder extends Binder{
        public OcrDemoService getService() {
            return OcrDemoService.this;
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!ocrTask.running) {
            this.executor.execute(this.ocrTask);
        }

        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent; the intent is never read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that hands out this service.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The queue is unbounded, so ThreadPoolExecutor never adds threads beyond the core 3; the
        // maximum of 6 and the zero keep-alive have no effect.
        this.executor = new ThreadPoolExecutor(3,
                6,
                0L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>());

        this.ocrTask = new AutoUploadTask(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts the running upload task and discards any queued runs.
        executor.shutdownNow();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
