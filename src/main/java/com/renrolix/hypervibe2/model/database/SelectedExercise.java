package com.renrolix.hypervibe2.model.database;

import com.j256.ormlite.field.DatabaseField;

/**
 * Whether the user left an exercise switched on, one row per exercise id.
 */
public class SelectedExercise {

    @DatabaseField(id = true)
    private long exerciseId;

    @DatabaseField
    private boolean active;

    /**
     * For ORMLite, which builds rows through a no-argument constructor.
     */
    SelectedExercise() {
    }

    public SelectedExercise(long exerciseId, boolean active) {
        this.exerciseId = exerciseId;
        this.active = active;
    }

    public long getExerciseId() {
        return exerciseId;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Replaces the row stored for the same exercise.
     */
    public void save() {
        new Model().createOrUpdate(SelectedExercise.this);
    }
}
