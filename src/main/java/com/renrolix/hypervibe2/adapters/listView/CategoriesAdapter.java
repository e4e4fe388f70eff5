/*
 * Category list rows with one button that either starts a download or cancels one that is running
 * or paused. While bound, each row registers a receiver for its category's progress broadcast. The
 * receiver moves the bar and refreshes the list when progress reaches 1. The button icon and click
 * action come from getDownloadStateForCategory in the base adapter.
 */
package com.renrolix.hypervibe2.adapters.listView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.model.database.Category;
import com.renrolix.hypervibe2.utils.Constants;
import com.renrolix.hypervibe2.utils.VideosDownloader;

public class CategoriesAdapter extends BaseCategoriesAdapter {

    public CategoriesAdapter(Context context) {
        super(context);
    }


    @Override
    protected void bindViewHolder(final ViewHolder holder, int position) {
        super.bindViewHolder(holder, position);
        final Category category = getItem(position);

        // Views are recycled, so the receiver from the previous binding is removed first;
        // otherwise old rows would keep getting another category's progress.
        if (holder.progressReceiver != null) {
            localBroadcastManager.unregisterReceiver(holder.progressReceiver);
        }
        holder.progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Progress is a fraction from 0 to 1; a missing extra defaults to 1 and is treated
                // as finished. Example: 0.25 with max 100 sets 25. At 1 the whole list refreshes
                // so the row moves to its new state.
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
                holder.downloadBtn.setVisibility(View.VISIBLE);
                holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startDownload.run(category);
                    }
                });
                holder.progressBar.setVisibility(View.INVISIBLE);
                break;
            // Running and paused share the cancel button here; pause and resume are offered only
            // by the download manager adapter.
            case IN_PROGRESS:
            case PAUSED:
                holder.downloadBtn.setImageResource(R.drawable.ic_clear_black_48dp);
                holder.downloadBtn.setVisibility(View.VISIBLE);
                holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelDownload.run(category);
                    }
                });
                holder.progressBar.setVisibility(View.VISIBLE);
                // A task exists here, since getDownloadStateForCategory returns IN_PROGRESS or
                // PAUSED only when it finds one.
                double progress = videosDownloader.getCategoryTask(category.getLocalDbId()).getProgress();
                holder.progressBar.setProgress((int) (holder.progressBar.getMax() * progress));
                break;
            case NO_VIDEOS:
            case DOWNLOADED:
                // Clearing the drawable and listener leaves an empty, inert button; its visibility
                // is not changed.
                holder.downloadBtn.setImageDrawable(null);
                holder.downloadBtn.setOnClickListener(null);
                holder.progressBar.setVisibility(View.INVISIBLE);
                break;
        }


    }

}
