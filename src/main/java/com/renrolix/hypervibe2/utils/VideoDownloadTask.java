package com.renrolix.hypervibe2.utils;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.renrolix.hypervibe2.app.App;
import com.renrolix.hypervibe2.model.database.Category;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class VideoDownloadTask {

    private final static int BUFFER_SIZE = 16 * 1024;
    /**
     * One buffer per task, reused for every read of every video in that task.
     */
    byte[] buffer = new byte[BUFFER_SIZE];

    private Category category;
    private long totalLoaded;
    private long totalSize;

    private Runnable callback;

    private DownloadTask task;

    private boolean isPaused;
    private boolean isCancelled;

    private LocalBroadcastManager localBroadcastManager;

    private VideosDownloader videosDownloader;

    public VideoDownloadTask(Category category, Runnable callback, VideosDownloader videosDownloader) {
        this.category = category;
        this.callback = callback;
        // totalSize is fixed at construction; if it is 0, every progress ratio becomes NaN or
        // infinity.
        totalSize = category.getTotalVideosSize();
        this.videosDownloader = videosDownloader;
        localBroadcastManager = LocalBroadcastManager.getInstance(App.getInstance().getApplicationContext());
    }

    public long getCategoryId() {
        return category.getLocalDbId();
    }

    public Category getCategory() {
        return category;
    }

    private class DownloadTask extends AsyncTask<Void, Double, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            for (String videoUrl : category.getVideoPaths()) {

                // Checked before each video; a pause mid-file is handled inside downloadVideo.
                if (isCancelled || isPaused)
                    break;

                int filenameIndex = videoUrl.lastIndexOf(File.separator);
                // The name is taken after the last separator, e.g. ".../a/b.mp4" gives "b.mp4";
                // equal names from different URLs share one file.
                String filename = videoUrl.substring(filenameIndex + 1);
                downloadVideo(videoUrl, filename);
            }
            return null;
        }

        private void downloadVideo(String url, String filename) {
            InputStream input;

            String path = Constants.DIRECTORY_VIDEOS + filename;

            try {
                URL videoUrl = new URL(url);
                URLConnection connection = videoUrl.openConnection();
                connection.connect();

                // Remembered so an interrupted file can be subtracted from the reported progress.
                long startedSize = totalLoaded;
                input = videoUrl.openStream();

                File parentPath = new File(Constants.DIRECTORY_VIDEOS);
                if (!parentPath.exists())
                    parentPath.mkdirs();

                File file = new File(path);
                // An existing file is assumed complete and skipped; its size is credited from the
                // Content-Length header.
                if (!file.exists()) {

                    FileOutputStream fos = new FileOutputStream(path);

                    long loadedInbytes = 0;

                    while (true) {
                        int len = input.read(buffer);
                        if (len == -1)
                            break;

                        if (isCancelled || isPaused) {
                            // The partial file is deleted so a later run, which skips existing
                            // files, downloads it again.
                            input.close();
                            fos.close();
                            deleteFile(path);
                            // totalLoaded itself is not rolled back, so getProgress() can still
                            // include the discarded bytes.
                            publishProgress((double) startedSize / totalSize);
                            return;
                        }

                        totalLoaded += len;
                        fos.write(buffer, 0, len);

                        // Throttles broadcasts to roughly one per 1000 bytes written.
                        if (totalLoaded - loadedInbytes > 1000) {
                            loadedInbytes = totalLoaded;
                            publishProgress((double) totalLoaded / totalSize);
                        }
                    }

                    input.close();
                    fos.close();

                    publishProgress((double) totalLoaded / totalSize);
                } else {
                    // getContentLength() returns -1 when unknown, which would lower totalLoaded.
                    totalLoaded += connection.getContentLength();
                    input.close();
                }

            } catch (Exception e) {
                e.printStackTrace();

                File crashedFile = new File(path);
                if (crashedFile.exists()) {
                    crashedFile.delete();
                }

                // After a failure the task is dropped from the downloader, but the loop still
                // tries the remaining videos.
                removeTask();
            }
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            updateProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A cancelled task still reaches here and reports finish with progress 1.
            if (!isPaused) {
                notifyFinish();
                updateProgress(1);
            }
        }
    }

    private void deleteFile(String videoPath) {
        File oldVideoFile = new File(videoPath);
        if (oldVideoFile.exists())
            oldVideoFile.delete();
    }

    public void cancel() {
        isCancelled = true;
    }

    public void pause(Runnable callback) {
        isPaused = true;

        if (callback != null)
            callback.run();
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void resume(Runnable callback) {
        isPaused = false;

        // A fresh AsyncTask is started because an AsyncTask can only execute once; totalLoaded
        // carries over.
        execute();

        if (callback != null)
            callback.run();
    }

    public void execute() {
        task = new DownloadTask();
        task.execute();
        // Flags are cleared after execute(), so they must not be read before the background loop
        // starts.
        isPaused = false;
        isCancelled = false;
    }

    private void updateProgress(double progress) {
        // Receivers must register for "prog_cat_" plus the category's local DB id, e.g.
        // "prog_cat_7".
        String intentAction = String.format("prog_cat_%d", category.getLocalDbId());
        Intent intent = new Intent(intentAction);
        intent.putExtra("progress", progress);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void removeTask() {
        if (videosDownloader != null) {
            videosDownloader.removeTask(this);
        }
    }

    private void notifyFinish() {
        removeTask();
        if (callback != null)
            callback.run();
    }

    public double getProgress() {
        return (double) totalLoaded / (double) totalSize;
    }

}
