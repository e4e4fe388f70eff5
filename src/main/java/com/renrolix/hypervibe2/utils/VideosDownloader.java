/*
 * Keeps the running VideoDownloadTask for each category, looked up by the category's local
 * database id, and passes start, pause, resume and cancel on to that task. A task removes itself
 * through removeTask when its run finishes. One shared instance is created on first use.
 */
package com.renrolix.hypervibe2.utils;

import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.model.database.Category;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;

public class VideosDownloader {

    public enum DownloadState {
        NONE,
        IN_PROGRESS,
        PAUSED,
        DOWNLOADED,
        NO_VIDEOS
    }

    private List<VideoDownloadTask> tasks = new ArrayList<>();

    private static VideosDownloader instance;
    public static VideosDownloader getInstance() {
        if (instance == null)
            instance = new VideosDownloader();

        return instance;
    }

    public void startDownloading(Category category, Runnable callback, DeviceModel deviceModel) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The category's nested data is saved on a background thread while the download
                // starts, and nothing waits for that save to finish.
                category.saveAllNested(deviceModel);
            }
        });

        // Starting a category again replaces its old task. Cancel only sets a flag, so the old run
        // stops at its next check.
        VideoDownloadTask oldTask = getCategoryTask(category.getLocalDbId());
        if (oldTask != null) {
            oldTask.cancel();
            tasks.remove(oldTask);
        }

        VideoDownloadTask task = new VideoDownloadTask(category, callback, this);
        tasks.add(task);
        task.execute();
    }

    public void resumeDownloading(Category category, Runnable callback) {
        VideoDownloadTask task = getCategoryTask(category.getLocalDbId());
        // With no task for the category nothing happens, and the callback is not run.
        if (task != null)
            task.resume(callback);
    }

    public void cancelDownloading(Category category) {
        VideoDownloadTask task = getCategoryTask(category.getLocalDbId());
        if (task != null) {
            task.cancel();
            // The task leaves the list at once. Its run then ends without calling the finish
            // callback, because the cancelled flag is set.
            tasks.remove(task);
        }
    }

    public void pauseDownloading(Category category, Runnable callback) {
        VideoDownloadTask task = getCategoryTask(category.getLocalDbId());
        if (task != null)
            task.pause(callback);
    }

    /**
     * Linear search that returns the first task with this id, or null when there is none.
     */
    public VideoDownloadTask getCategoryTask(long categoryId) {
        for (VideoDownloadTask task : tasks) {
            if (task.getCategoryId() == categoryId)
                return task;
        }

        return null;
    }

    public void removeTask(VideoDownloadTask task) {
        tasks.remove(task);
    }

}
