/*
 * ORMLite-mapped category whose primary key is derived from the server id and the device model, so
 * one server category can be stored once per model. saveAllNested writes the category, then each
 * of its programs pointed back at it, then the category again. The video paths and total size are
 * not database columns. isVideosDownloaded checks that every video file name exists under the
 * local videos directory.
 */
package com.renrolix.hypervibe2.model.database;

import android.graphics.Color;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.utils.Constants;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Category implements Serializable {

    /**
     * Server id, which is not the primary key, so it can repeat across device models.
     */
    @DatabaseField(columnName = Model.COLUMN_ID)
    private long id;

    /**
     * Primary key filled by getLocalDbId.
     */
    @DatabaseField(columnName = Model.COLUMN_CATEGORY_LOCAL_DATABASE_ID, id = true)
    private long localDbId;

    @DatabaseField
    private String title;

    @DatabaseField
    private String color;

    /**
     * Loaded eagerly with each category read.
     */
    @ForeignCollectionField(eager = true)
    private Collection<Program> programs;

    @DatabaseField(columnName = Model.COLUMN_CATEGORY_DEVICE_MODEL, index = true)
    private DeviceModel deviceModel;

    /**
     * Not a database column, so it is empty after a category is read back.
     */
    private List<String> videoPaths;

    private long totalVideosSize;

    public String getTitle() {
        return title;
    }

    public Collection<Program> getPrograms() {
        return programs;
    }

    public int getColor() {
        // Throws IllegalArgumentException if the stored string is not a colour Color can parse.
        return Color.parseColor(color);
    }

    public void saveAllNested(DeviceModel deviceModel) {
        // The key is derived from the device model, so it is computed again for the model saved
        // under.
        this.deviceModel = deviceModel;
        localDbId = 0;
        getLocalDbId();

        Model m = new Model();
        // Written before the programs, so the category row exists when the programs are saved with
        // their reference to it.
        m.createOrUpdate(Category.this);

        if (programs != null) {
            for (Program program : programs) {
                program.setCategory(Category.this);
                program.saveAllNested();
            }
        }

        // Written again after the nested programs have been saved.
        m.createOrUpdate(Category.this);
    }

    public boolean isVideosDownloaded() {
        // Only the text after the last separator is used. For example, "a/b/clip.mp4" is checked
        // as DIRECTORY_VIDEOS + "clip.mp4". An empty path list returns true.
        for (String videoUrl : getVideoPaths()) {
            int lastSlashPosition = videoUrl.lastIndexOf(File.separator);
            String fileName = videoUrl.substring(lastSlashPosition + 1);

            File file = new File(Constants.DIRECTORY_VIDEOS + fileName);

            if (!file.exists()) {
                return false;
            }

        }
        return true;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPrograms(Collection<Program> programs) {
        this.programs = programs;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<String> getVideoPaths() {
        // Created lazily, so callers never get null.
        if (videoPaths == null) {
            videoPaths = new ArrayList<>();
        }
        return videoPaths;
    }

    public long getServerId() {
        return id;
    }

    /**
     * Computed once and cached; 0 means not yet set. Example: id 3 with MAX_MODEL_NUMBER 6 and
     * model value 2 gives (3-1)*6+2 = 14. deviceModel must be set when id is first used here.
     */
    public long getLocalDbId() {
        if (localDbId == 0) {
            this.localDbId = (id - 1) * DeviceModel.MAX_MODEL_NUMBER + deviceModel.intValue();
        }
        return localDbId;
    }

    public long getTotalVideosSize() {
        return totalVideosSize;
    }

    public DeviceModel getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(DeviceModel deviceModel) {
        this.deviceModel = deviceModel;
    }
}
