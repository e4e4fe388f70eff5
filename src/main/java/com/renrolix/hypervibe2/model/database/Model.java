/*
 * Thin access layer over the application's DbHelper, used by the entities' save methods. Each
 * method catches SQLException and prints it instead of throwing. On failure the list queries
 * return an empty list, and the single-object queries return null. The column-name constants are
 * shared with the entities' field annotations, so renaming one changes both the mapping and the
 * queries.
 */
package com.renrolix.hypervibe2.model.database;

import com.renrolix.hypervibe2.app.App;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.utils.DbHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Model {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PLATFORM_MAC = "platformMac";
    public static final String COLUMN_CATEGORY_LOCAL_DATABASE_ID = "databaseId";
    public static final String COLUMN_CATEGORY_DEVICE_MODEL = "deviceModel";

    private DbHelper dbHelper;

    /**
     * The helper is fetched once per Model, so App must already provide it when a Model is
     * created.
     */
    public Model() {
        this.dbHelper = App.getDbHelper();
    }

    public <T> void refresh(Class<T> clazz, T item) {
        try {
            dbHelper.getDao(clazz).refresh(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public <T> void createOrUpdate(T item) {
        try {
            dbHelper.createOrUpdate(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes exactly the given items from the table for clazz.
     */
    public <T> void deleteAll(Class<T> clazz, Collection<T> collection) {
        try {
            dbHelper.getDao(clazz).delete(collection);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every row of the table for clazz.
     */
    public <T> void deleteAll(Class<T> clazz) {
        try {
            dbHelper.getDao(clazz).deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * An empty result and a failed query both yield an empty list.
     */
    public <T> List<T> getAll(Class<T> c) {
        List<T> list = new ArrayList<>();
        try {
            list = dbHelper.getAll(c);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public List<Category> getCategoriesForModel(DeviceModel deviceModel) {
        List<Category> categories = new ArrayList<>();
        try {
            // Rows for the given model, in ascending local id. With that key, this is also
            // ascending server id.
            categories = dbHelper.getDao(Category.class).queryBuilder().orderBy(COLUMN_CATEGORY_LOCAL_DATABASE_ID, true).where().eq(COLUMN_CATEGORY_DEVICE_MODEL, deviceModel).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return categories;
    }

    /**
     * Matches the "id" column. For Category that is the server id, which repeats per device model,
     * so only the first matching row is returned. Returns null when nothing matches or the query
     * fails.
     */
    public <T> T getObjectById(long id, Class<T> clazz) {
        List<T> list = null;
        try {
            list = dbHelper.getDao(clazz).queryBuilder().where().eq(COLUMN_ID, id).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (list == null || list.size() == 0) {
            return null;
        }

        return list.get(0);
    }

    public Device getDeviceByMac(String mac) {
        Device device = null;
        try {
            // queryForFirst yields null when no device has this MAC.
            device = dbHelper.getDao(Device.class).queryBuilder().where().eq(COLUMN_PLATFORM_MAC, mac).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return device;
    }

}
