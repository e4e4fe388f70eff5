/*
 * ORMLite-mapped exercise holding a foreign Video and a foreign Program plus its timing and
 * vibration settings. saveAllNested writes the exercise, merges any exercises already stored for
 * the same video into that video, adds itself, saves the video and then saves itself again. active
 * is not stored, so an exercise read from the database starts with true.
 */
package com.renrolix.hypervibe2.model.database;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class Exercise implements Serializable {

    /**
     * Primary key, also used by Model.getObjectById.
     */
    @DatabaseField(columnName = Model.COLUMN_ID, id = true)
    private long id;

    /**
     * The video is loaded whenever an exercise is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Video video;

    @DatabaseField
    private int duration;

    @DatabaseField
    private int feetPosition;

    @DatabaseField
    private int frequency;

    @DatabaseField
    private int restTime;

    @DatabaseField
    private boolean oscill8;

    @DatabaseField(foreign = true)
    private Program program;

    @DatabaseField
    private int amplitude;

    private boolean active = true;

    public int getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }

    public int getFeetPosition() {
        return feetPosition;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getRestTime() {
        return restTime;
    }

    public Video getVideo() {
        return video;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    public Program getProgram() {
        return program;
    }

    public boolean isOscill8() {
        return oscill8;
    }

    public void saveAllNested() {
        Model m = new Model();
        // Looked up before saving so the video's exercises are the ones already stored. video must
        // be non-null here.
        Video savedVideo = m.getObjectById(video.getId(), Video.class);
        m.createOrUpdate(Exercise.this);
        if (savedVideo == null) {
            video.addExercise(Exercise.this);
        } else {
            // Copies the stored exercises into the in-memory video first, so saving the video does
            // not drop the ones saved by earlier calls.
            video.addExercises(savedVideo.getExercises());
            video.addExercise(Exercise.this);
        }

        video.saveAllNested();

        m.createOrUpdate(Exercise.this); // Save again with new video object
    }

    public int getAmplitude() {
        return amplitude;
    }

    public void setAmplitude(int amplitude) {
        this.amplitude = amplitude;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
