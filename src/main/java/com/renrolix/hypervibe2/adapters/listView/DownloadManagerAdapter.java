/*
 * Download manager rows in which each download state gets its own button: start, pause, resume or
 * delete. Progress uses the same per-category receiver pattern as the category list. It
 * unregisters on rebind, scales the fraction to the bar, and refreshes at 1. Every action comes
 * from the base adapter, so the downloader calls, network check and delete confirmation are
 * shared.
 */
package com.renrolix.hypervibe2.adapters.listView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ProgressBar;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.model.database.Category;
import com.renrolix.hypervibe2.utils.Constants;
import com.renrolix.hypervibe2.utils.VideosDownloader;

public class DownloadManagerAdapter extends BaseCategoriesAdapter {

    public DownloadManagerAdapter(Context context) {
        super(context);

    }

    @Override
    public void bindViewHolder(final ViewHolder holder, int position) {
        super.bindViewHolder(holder, position);
        final Category category = getItem(position);

        // Drops the receiver left by this view's previous binding before registering one for the
        // current category.
        if (holder.progressReceiver != null) {
            localBroadcastManager.unregisterReceiver(holder.progressReceiver);
        }
        holder.progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra defaults to 1, which counts as complete and refreshes the list
                // so the row can show the delete button.
                double progress = intent.getDoubleExtra(Constants.INTENT_EXTRA_CATEGORY_PROGRESS, 1);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress((int) (holder.progressBar.getMax() * progress));
                if (progress == 1) {
                    notifyDataSetChanged();
                }
            }
        };
        localBroadcastManager.registerReceiver(holder.progressReceiver, new IntentFilter(String.format(Constants.INTENT_CATEGORY_PROGRESS, category.getLocalDbId())));

        VideosDownloader.DownloadState downloadState = getDownloadStateForCategory(category);
        switch (downloadState) {
            case NONE:
                holder.downloadBtn.setImageResource(R.drawable.ic_file_download_black_48dp);
                holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startDownload.run(category);
                    }
                });
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.downloadBtn.setVisibility(View.VISIBLE);
                break;
            case IN_PROGRESS:
                holder.downloadBtn.setImageResource(R.drawable.ic_pause_black_48dp);
                holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pauseDownload.run(category);
                    }
                });
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.downloadBtn.setVisibility(View.VISIBLE);
                setProgress(holder.progressBar, category);
                break;
            case PAUSED:
                holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resumeDownload.run(category);
                    }
                });
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.downloadBtn.setVisibility(View.VISIBLE);
                setProgress(holder.progressBar, category);
                holder.downloadBtn.setImageResource(R.drawable.ic_play_arrow_black_48dp);
                break;
            // Delete asks for confirmation, then removes the files and takes the row out of this
            // adapter.
            case DOWNLOADED:
                holder.downloadBtn.setImageResource(R.drawable.ic_delete_black_48dp);
                holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteVideos.run(category);
                    }
                });
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.downloadBtn.setVisibility(View.VISIBLE);
                break;
            case NO_VIDEOS:
                // No icon and no listener for a category without videos; visibility is left as it
                // was.
                holder.downloadBtn.setImageDrawable(null);
                holder.downloadBtn.setOnClickListener(null);
                holder.progressBar.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Only called for IN_PROGRESS or PAUSED, where a task is known to exist. Example: progress 0.5
     * with max 100 sets 50.
     */
    private void setProgress(ProgressBar progressBar, Category category) {
        double progress = videosDownloader.getCategoryTask(category.getLocalDbId()).getProgress();
        progressBar.setProgress((int) (progressBar.getMax() * progress));
    }


}
