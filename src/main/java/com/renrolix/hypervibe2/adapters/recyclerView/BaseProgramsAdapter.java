/*
 * Shared binding for program rows: it sets the title, a level indicator image, a pluralized
 * exercise count and a duration text on a ViewHolder that subclasses extend with their own views.
 * Subclasses still supply createViewHolder and call this onBindViewHolder first, then bind their
 * extra views.
 */
package com.renrolix.hypervibe2.adapters.recyclerView;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.model.database.Program;
import com.renrolix.hypervibe2.utils.Constants;

public abstract class BaseProgramsAdapter<VH extends BaseProgramsAdapter.ViewHolder> extends
		BaseRecyclerViewAdapter<Program, VH> {
	private Resources resources;

	public BaseProgramsAdapter(Context context, @LayoutRes int resourceId) {
		super(context, resourceId);
		resources = context.getResources();
	}

	@Override
	public void onBindViewHolder(VH holder, int position) {
		// Records the bound position in the holder, which the row click listener reads.
		super.onBindViewHolder(holder, position);

		Program item = getItem(position);

		holder.title.setText(item.getTitle());
		holder.level.setImageResource(getLevelImageResId(item.getLevel()));

		int exercisesCount = item.getExercises().size();
		String exercisesString = resources.getQuantityString(R.plurals.exercises, exercisesCount, exercisesCount);
		holder.exercises.setText(exercisesString);

		int durationInSec = item.getDurationInSeconds();
		// Rounds up to whole minutes; if MINUTE_IN_SECONDS is 60, 61 seconds gives (61 + 59) / 60
		// = 2.
		int durationInMin = (durationInSec + Constants.MINUTE_IN_SECONDS - 1) / Constants.MINUTE_IN_SECONDS;
		String quantityString = resources.getQuantityString(R.plurals.seconds, durationInSec, durationInSec);
		String durationStringInMin = resources.getQuantityString(R.plurals.minutes, durationInMin,
				durationInMin);

		// Durations under one minute show seconds, longer ones show the rounded-up minutes; both
		// strings are built either way.
		holder.duration.setText(durationInSec >= Constants.MINUTE_IN_SECONDS ? durationStringInMin : quantityString);
	}

	@Override
	public Program getItem(int position) {
		return super.getItem(position);
	}

	/**
	 * Levels 1 to 3 map to indicator drawables; any other level yields resource id 0.
	 */
	private int getLevelImageResId(int level) {
		int resId;
		switch (level) {
			case 1:
				resId = R.drawable.ic_indicator2;
				break;
			case 2:
				resId = R.drawable.ic_indicator3;
				break;
			case 3:
				resId = R.drawable.ic_indicator4;
				break;
			default:
				resId = 0;
				break;
		}
		return resId;
	}

	/**
	 * Static so a level label can be looked up without an adapter; levels outside 1 to 3 fall back
	 * to a separate label.
	 */
	public static int getLevelStringResId(int level) {
		int resId;
		switch (level) {
			case 1:
				resId = R.string.label_level_beginner;
				break;
			case 2:
				resId = R.string.label_level_intermediate;
				break;
			case 3:
				resId = R.string.label_level_advanced;
				break;
			default:
				resId = R.string.label_level_not_allowed;
				break;
		}
		return resId;
	}

	/**
	 * Views are looked up once per inflated row and reused on every rebind.
	 */
	protected class ViewHolder extends BaseRecyclerViewAdapter.ViewHolder {

		TextView title;
		ImageView level;
		TextView exercises;
		TextView duration;

		public ViewHolder(View view) {
			super(view);

			title = (TextView) view.findViewById(R.id.title);
			level = (ImageView) view.findViewById(R.id.level);
			exercises = (TextView) view.findViewById(R.id.exercises);
			duration = (TextView) view.findViewById(R.id.duration);
		}
	}
}
