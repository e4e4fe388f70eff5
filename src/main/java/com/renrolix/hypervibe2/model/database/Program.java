/*
 * ORMLite-mapped program with an eagerly loaded exercise collection and a foreign category.
 * Favourite, purchase state, duration, product id and price are not database columns and are set
 * at runtime. saveAllNested writes the program, then each exercise pointed back at it, then the
 * program again. getDurationInSeconds caches its sum in the duration field. getCopy returns a
 * shallow clone.
 */
package com.renrolix.hypervibe2.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Program implements Serializable, Cloneable {

    @DatabaseField(columnName = Model.COLUMN_ID, id = true)
    private long id;

    @DatabaseField
    private String title;

    /**
     * A Boolean, so it is null until set, including after a database read.
     */
    private Boolean favourite;

    @DatabaseField
    private String descriptionText;

    @ForeignCollectionField(eager = true)
    private Collection<Exercise> exercises;

    @DatabaseField(foreign = true)
    private Category category;

    @DatabaseField
    private int level;

    private boolean purchased;

    private boolean purchasedForAnotherAccount;

    private int duration;

    private String googleProductId;

    private String price;

    public long getId() {
        return id;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Collection<Exercise> getExercises() {
        return exercises;
    }

    public int getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public String getGoogleProductId() {
        return googleProductId;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public Boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(Boolean favourite) {
        this.favourite = favourite;
    }

    /**
     * Sums duration plus rest for each exercise once and caches the result. For example, exercises
     * of 30+10 and 45+15 give 100. A sum of 0 is recomputed on every call. exercises must be
     * non-null.
     */
    public int getDurationInSeconds() {
        if (duration == 0) {
            for (Exercise exercise : exercises) {
                duration += exercise.getDuration() + exercise.getRestTime();
            }
        }
        return duration;
    }

    public int getExercisesCount() {
        // Throws NullPointerException if exercises was never set or loaded.
        return getExercises().size();
    }

    public void saveAllNested() {
        Model m = new Model();
        // Written first so the exercises can reference an existing program row.
        m.createOrUpdate(Program.this);
        if (exercises != null) {
            for (Exercise exercise : exercises) {
                // Each exercise is pointed back at this program before its own save.
                exercise.setProgram(Program.this);
                exercise.saveAllNested();
            }
        }

        // Written again after the nested exercises have been saved.
        m.createOrUpdate(Program.this);
    }

    public void setExercises(Collection<Exercise> exercises) {
        this.exercises = exercises;
    }

    public String getPrice() {
        return price;
    }

    public boolean isPurchasedForAnotherAccount() {
        return purchasedForAnotherAccount;
    }

    public void setPurchasedForAnotherAccount(boolean purchasedForAnotherAccount) {
        this.purchasedForAnotherAccount = purchasedForAnotherAccount;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public List<String> getVideoPaths() {
        List<String> paths = new ArrayList<>();
        // Each exercise's video must be loaded. Paths follow the collection's iteration order, and
        // duplicates are kept.
        for (Exercise exercise : exercises) {
            paths.add(exercise.getVideo().getVideoUrl());
        }
        return paths;
    }

    public Program getCopy() {
        Program clone = null;
        try {
            // Object.clone is shallow, so the copy shares the exercises collection and the
            // category with the original, and keeps any cached duration.
            clone = (Program) super.clone();
        } catch (CloneNotSupportedException e) {

        }
        return clone;
    }

}
