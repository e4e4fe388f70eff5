/*
 * Walks a fixed copy of an exercise collection one step at a time, forward or backward. position
 * starts at -1, before the first item; for three exercises, moveToNext returns the items at
 * indexes 0, 1 and 2, and then null.
 */
package com.renrolix.hypervibe2.utils;

import com.renrolix.hypervibe2.model.database.Exercise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExerciseIterator {

    private List<Exercise> exercises;
    private int position;
    private int lastIndex;

    public ExerciseIterator(Collection<Exercise> exercises) {
        // Copying means later changes to the caller's collection do not affect the walk; lastIndex
        // is taken from the same size.
        this.exercises = new ArrayList<>(exercises);
        position = -1;
        lastIndex = exercises.size() - 1;
    }

    public boolean hasNext() {
        return position < lastIndex;
    }

    public Exercise getNext() {
        return !hasNext() ? null : exercises.get(position+1);
    }

    public Exercise moveToNext() {

        Exercise exercise;
        if (!hasNext()) {
            exercise = null;
        } else {
            exercise = exercises.get(++position);
        }

        return exercise;
    }

    /**
     * Valid only after moveToNext has returned an exercise; at position -1, get(-1) throws
     * IndexOutOfBoundsException.
     */
    public Exercise getCurrent() {
        return exercises.get(position);
    }

    public boolean hasPrevious() {
        // At position 0 there is nothing before it, so the start cannot be stepped back past.
        return position > 0;
    }

    public Exercise getPrevious() {
        return !hasPrevious() ? null : exercises.get(position-1);
    }

    public Exercise moveToPrevious() {

        Exercise exercise;
        if (!hasPrevious()) {
            exercise = null;
        } else {
            exercise = exercises.get(--position);
        }

        return exercise;
    }

    public int getPosition() {
        return position;
    }
}
