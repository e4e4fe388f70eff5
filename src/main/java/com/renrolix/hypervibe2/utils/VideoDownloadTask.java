package com.renrolix.hypervibe2.utils;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.renrolix.hypervibe2.app.App;
import com.renrolix.hypervibe2.model.database.Category;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

    private volatile boolean isPaused;
    private volatile boolean isCancelled;
    private volatile boolean isFailed;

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
            // Each run counts every video again, the ones already on disk included.
            totalLoaded = 0;

            for (String videoUrl : category.getVideoPaths()) {

                // Checked before each video; a pause mid-file is handled inside downloadVideo. A
                // run that a pause cancelled stops even if resume has cleared the flag since.
                if (isCancelled || isPaused || isFailed || isCancelled())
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
            InputStream input = null;
            FileOutputStream fos = null;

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
                // An existing file is assumed complete and skipped; its size on disk is credited.
                if (!file.exists()) {

                    fos = new FileOutputStream(path);

                    long loadedInbytes = 0;

                    while (true) {
                        int len = input.read(buffer);
                        if (len == -1)
                            break;

                        if (isCancelled || isPaused || isCancelled()) {
                            // The partial file is deleted so a later run, which skips existing
                            // files, downloads it again; its bytes leave the progress too.
                            input.close();
                            fos.close();
                            deleteFile(path);
                            totalLoaded = startedSize;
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
                    totalLoaded += file.length();
                    input.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (input != null) input.close();
                    if (fos != null) fos.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }

                File crashedFile = new File(path);
                if (crashedFile.exists()) {
                    crashedFile.delete();
                }

                // After a failure the remaining videos are not tried, and the download is not
                // reported as finished; the task leaves the downloader when the run ends, on the
                // UI thread.
                isFailed = true;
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

            // A failed run hands back to the callback too, but only a run that got every video
            // reports progress 1.
            if (!isPaused && !isCancelled) {
                notifyFinish();
                if (!isFailed)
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
        task.cancel(false);

        if (callback != null)
            callback.run();
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void resume(Runnable callback) {
        isPaused = false;

        // A fresh AsyncTask is started because an AsyncTask can only execute once.
        execute();

        if (callback != null)
            callback.run();
    }

    public void execute() {
        // Flags are cleared before the background loop can read them.
        isPaused = false;
        isCancelled = false;
        task = new DownloadTask();
        task.execute();
    }

    private void updateProgress(double progress) {
        // Receivers must register for "prog_cat_" plus the category's local DB id, e.g.
        // "prog_cat_7".
        String intentAction = String.format(Constants.INTENT_CATEGORY_PROGRESS, category.getLocalDbId());
        Intent intent = new Intent(intentAction);
        intent.putExtra(Constants.INTENT_EXTRA_CATEGORY_PROGRESS, progress);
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
