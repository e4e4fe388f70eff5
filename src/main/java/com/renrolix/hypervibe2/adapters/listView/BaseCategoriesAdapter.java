/*
 * Binds Category rows to list items and holds the download actions that subclasses attach to each
 * row's button. Each action is a DownloadBtnAction field that calls the shared VideosDownloader.
 * The pause, resume and start actions then refresh the list right away and again from the callback
 * they hand to the downloader. getDownloadStateForCategory reduces a category to one
 * DownloadState, and subclasses switch on it to pick the icon and action. Starting must first pass
 * checkDownloadingAbility. Deleting asks for confirmation, removes files on a background task,
 * then updates prefs and the list through the handler.
 */
package com.renrolix.hypervibe2.adapters.listView;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.app.App;
import com.renrolix.hypervibe2.dialogs.BaseDialogBuilder;
import com.renrolix.hypervibe2.dialogs.ErrorDialogBuilder;
import com.renrolix.hypervibe2.model.database.Category;
import com.renrolix.hypervibe2.utils.Constants;
import com.renrolix.hypervibe2.utils.Prefs;
import com.renrolix.hypervibe2.utils.Prefs_;
import com.renrolix.hypervibe2.utils.VideoDownloadTask;
import com.renrolix.hypervibe2.utils.VideosDownloader;

import java.io.File;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;

public class BaseCategoriesAdapter extends BaseListViewAdapter<Category, BaseCategoriesAdapter.ViewHolder> {

    protected LocalBroadcastManager localBroadcastManager;
    /**
     * Built with no Looper argument, so it runs posted work on the thread that constructed the
     * adapter. It carries the delete dialog and the post-deletion UI updates.
     */
    private Handler handler;

    private ConnectivityManager connectivityManager;
    private Prefs prefs;

    public BaseCategoriesAdapter(Context context) {
        super(context, R.layout.item_category);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        handler = new Handler();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        prefs = Prefs_.getInstance_(context);
    }


    /**
     * Shared downloader; per-category tasks are looked up in it by the category's local DB id.
     */
    protected VideosDownloader videosDownloader = VideosDownloader.getInstance();

    /**
     * Refreshes once at once so the button reflects the request, and again when the downloader
     * runs the callback.
     */
    protected DownloadBtnAction pauseDownload = new DownloadBtnAction() {
        @Override
        public void run(final Category category) {
            videosDownloader.pauseDownloading(category, new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
            notifyDataSetChanged();
        }
    };

    protected DownloadBtnAction resumeDownload = new DownloadBtnAction() {

        @Override
        public void run(final Category category) {
            videosDownloader.resumeDownloading(category, new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });

            notifyDataSetChanged();
        }
    };

    protected DownloadBtnAction deleteVideos = new DownloadBtnAction() {

        @Override
        public void run(final Category category) {
            // The confirmation dialog is built inside a runnable posted to the handler, so it is
            // created on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new BaseDialogBuilder(getContext(), String.format(getContext().getString(R.string.alert_msg_delete_videos), category.getTitle()))
                            .setPositiveButton(R.string.alert_btn_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    videosDownloader.cancelDownloading(category);
                                    // The progress dialog stays up until the runnable posted after
                                    // the file loop dismisses it.
                                    final ProgressDialog pd = new ProgressDialog(getContext());
                                    pd.show();
                                    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
                                        @Override
                                        public void execute() {
                                            // File deletion runs on BackgroundExecutor; the pref
                                            // change, row removal and dialog dismissal go back
                                            // through the handler because they touch the adapter
                                            // and views.
                                            for (String videoPath : category.getVideoPaths()) {
                                                deleteVideo(videoPath);
                                            }
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Hides the category from the download manager, as
                                                    // cancelDownload does.
                                                    App.getPrefs().setShowCategoryInDownloadManager(category.getLocalDbId(), false);
                                                    remove(category);
                                                    notifyDataSetChanged();
                                                    pd.dismiss();
                                                }
                                            });
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
        }


    };


    /**
     * Maps a video URL to its local copy by appending the name after the last separator to
     * Constants.DIRECTORY_VIDEOS. A missing file is skipped, and the result of delete is not
     * checked.
     */
    private void deleteVideo(String path) {
        File video = new File(Constants.DIRECTORY_VIDEOS + getFileNameFromUrl(path));
        if (video.exists()) {
            video.delete();
        }
    }

    /**
     * Example: "a/b/clip.mp4" gives "clip.mp4"; with no separator, lastIndexOf returns -1, so the
     * whole string is returned.
     */
    private String getFileNameFromUrl(String videoUrl) {
        int lastSeparatorIndex = videoUrl.lastIndexOf(File.separator);
        return videoUrl.substring(lastSeparatorIndex + 1);
    }


    /**
     * Does nothing when the network check fails. On success it marks the category for the download
     * manager before starting, and passes the category's device model to the downloader.
     */
    protected DownloadBtnAction startDownload = new DownloadBtnAction() {
        @Override
        public void run(Category category) {
            if (checkDownloadingAbility()) {
                App.getPrefs().setShowCategoryInDownloadManager(category.getLocalDbId(), true);
                videosDownloader.startDownloading(category, new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                }, category.getDeviceModel());
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Unlike the other actions, no callback is passed here, so the list refreshes once.
     */
    protected DownloadBtnAction cancelDownload = new DownloadBtnAction() {

        @Override
        public void run(Category category) {
            videosDownloader.cancelDownloading(category);
            App.getPrefs().setShowCategoryInDownloadManager(category.getLocalDbId(), false);
            notifyDataSetChanged();
        }
    };

    /**
     * The checks run in order. Null or empty paths give NO_VIDEOS before the downloaded flag is
     * read. Next comes DOWNLOADED, then the task: a paused task gives PAUSED, any other task gives
     * IN_PROGRESS, and no task gives NONE. Example: three paths, not downloaded, paused task, so
     * PAUSED.
     */
    protected VideosDownloader.DownloadState getDownloadStateForCategory(Category category) {
        VideosDownloader.DownloadState state;
        List<String> videos = category.getVideoPaths();
        if (videos == null || videos.size() == 0) {
            state = VideosDownloader.DownloadState.NO_VIDEOS;
        } else  {
            if (category.isVideosDownloaded()) {
                state = VideosDownloader.DownloadState.DOWNLOADED;
            } else {
                VideoDownloadTask task = videosDownloader.getCategoryTask(category.getLocalDbId());
                if (task != null) {
                    if (task.isPaused()) {
                        state = VideosDownloader.DownloadState.PAUSED;
                    } else {
                        state = VideosDownloader.DownloadState.IN_PROGRESS;
                    }
                } else {
                    state = VideosDownloader.DownloadState.NONE;
                }
            }
        }
        return state;
    }

    /**
     * With no active network it shows error_network and returns false. Wi-Fi returns true. Any
     * other network type returns true unless the Wi-Fi-only pref is set; then it shows
     * error_network_mobile and returns false. The dialog builder is created on every call but
     * shown only on failure.
     */
    private boolean checkDownloadingAbility() {
        boolean result = false;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        ErrorDialogBuilder builder = new ErrorDialogBuilder(getContext());
        if (activeNetworkInfo == null) {
            builder.setMessage(R.string.error_network);
            builder.show();
        } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            result = true;
        } else if (!prefs.isDownloadViaWifiOnly()) {
            result = true;
        } else {
            builder.setMessage(R.string.error_network_mobile);
            builder.show();
        }
        return result;
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * The stripe gets the full color. The row background keeps the same RGB with alpha 88 of 255,
     * about 35% opaque. Example: 0xFF2196F3 becomes 0x582196F3.
     */
    @Override
    protected void bindViewHolder(ViewHolder holder, int position) {
        Category item = getItem(position);
        holder.colorView.setBackgroundColor(item.getColor());
        holder.title.setText(item.getTitle());

        int color = item.getColor();
        color = Color.argb(88, Color.red(color), Color.green(color), Color.blue(color));
        holder.root.setBackgroundColor(color);
    }

    /**
     * One implementation per button state; subclasses call run with the row's category from click
     * listeners.
     */
    protected interface DownloadBtnAction {
        void run(Category category);
    }

    protected class ViewHolder extends BaseListViewAdapter.ViewHolder {

        View colorView;
        TextView title;
        LinearLayout root;
        ImageView downloadBtn;
        ProgressBar progressBar;
        /**
         * Assigned by subclasses in bindViewHolder and kept on the holder so that the previous
         * registration can be removed when the view is rebound to another category.
         */
        BroadcastReceiver progressReceiver;

        public ViewHolder(View v) {
            super();
            colorView = v.findViewById(R.id.colorView);
            title = (TextView) v.findViewById(R.id.title);
            root = (LinearLayout) v.findViewById(R.id.root);
            downloadBtn = (ImageView) v.findViewById(R.id.downloadBtn);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }
}
