/*
 * Lists exercises with the video name, an mm:ss duration and a checkbox that mirrors the
 * exercise's active flag. Only checkbox changes made by the user are reported through
 * ExerciseInterface, together with the exercise at the holder's current adapter position; the
 * adapter's own list is not changed by a tap.
 */
package com.renrolix.hypervibe2.adapters.recyclerView;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.model.database.Exercise;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ExercisesAdapter extends BaseRecyclerViewAdapter<Exercise, ExercisesAdapter.ViewHolder> {

    private final ExerciseInterface exerciseInterface;

    public interface ExerciseInterface {
        void onExerciseSelected(Exercise exercise, boolean isSelected);
    }

    public ExercisesAdapter(Activity context, ExerciseInterface exerciseInterface) {
        super(context, R.layout.item_execise);
        this.exerciseInterface = exerciseInterface;
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        Exercise exercise = getItem(position);
        holder.title.setText(exercise.getVideo()
                                     .getName());
        holder.duration.setText(getDurationString(exercise.getDuration()));
        // Setting the checked state here fires the change listener, which the isPressed check
        // below filters out.
        holder.checkbox.setChecked(exercise.isActive());
    }

    private String getDurationString(int duration) {
        // Duration is in seconds; 125 becomes a Date at 125000 ms and formats as "02:05". Past
        // 59:59 the minutes wrap, so 3600 shows "00:00".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
        // Format the duration itself, independent of the device's time zone offset
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The long literal makes the multiplication happen in long arithmetic.
        return simpleDateFormat.format(new Date(duration*1000l));
    }

    protected class ViewHolder extends BaseRecyclerViewAdapter.ViewHolder {

        protected TextView title;
        protected TextView duration;
        protected CheckBox checkbox;

        public ViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.title);
            duration = (TextView) view.findViewById(R.id.duration);
            checkbox = (CheckBox) view.findViewById(R.id.exercise_checkbox);

            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isPressed separates a user tap from the programmatic setChecked done during
                    // binding.
                    if (exerciseInterface != null && ViewHolder.this.checkbox.isPressed()) {
                        int adapterPosition = ViewHolder.this.getAdapterPosition();
                        // NO_POSITION occurs while the holder is being removed or its layout is
                        // pending, so no exercise can be resolved.
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            Exercise exercise = getItem(adapterPosition);
                            exerciseInterface.onExerciseSelected(exercise, isChecked);
                        }
                    }
                }
            });
        }
    }
}
