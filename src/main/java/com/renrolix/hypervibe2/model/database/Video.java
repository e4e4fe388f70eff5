package com.renrolix.hypervibe2.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A video that exercises point at; one video can be shared by several exercises.
 */
public class Video implements Serializable {

    @DatabaseField(columnName = Model.COLUMN_ID, id = true)
    private long id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String videoUrl;

    /**
     * Filled from the exercises' video column when loaded from storage; on a video built from JSON
     * it stays null until an exercise is added.
     */
    @ForeignCollectionField
    private Collection<Exercise> exercises;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * The last path segment of the URL, e.g. ".../clips/a.mp4" gives "a.mp4": the name the
     * downloader saves the file under in the videos directory.
     */
    public String getFileName() {
        int lastSeparatorIndex = videoUrl.lastIndexOf(File.separator);
        return videoUrl.substring(lastSeparatorIndex + 1);
    }

    public Collection<Exercise> getExercises() {
        return exercises;
    }

    public void addExercise(Exercise exercise) {
        if (exercises == null) {
            exercises = new ArrayList<>();
        }
        exercises.add(exercise);
    }

    public void addExercises(Collection<Exercise> newExercises) {
        for (Exercise exercise : newExercises) {
            addExercise(exercise);
        }
    }

    /**
     * Writes only this row: each exercise stores its video in its own row, which Exercise saves.
     */
    public void saveAllNested() {
        new Model().createOrUpdate(Video.this);
    }
}
