/*
 * Opens the app's single SQLite file through ORMLite. It creates one table per class in TABLES on
 * first use and rebuilds them all when the version number rises. createOrUpdate and getAll look up
 * a DAO by class, so they serve any class listed in TABLES.
 */
package com.renrolix.hypervibe2.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.renrolix.hypervibe2.model.database.Category;
import com.renrolix.hypervibe2.model.database.Device;
import com.renrolix.hypervibe2.model.database.Exercise;
import com.renrolix.hypervibe2.model.database.Program;
import com.renrolix.hypervibe2.model.database.SelectedExercise;
import com.renrolix.hypervibe2.model.database.Video;

import java.sql.SQLException;
import java.util.List;

/**
 * The app's one database, with a table for each stored model class.
 */
public class DbHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "app.db";
    /**
     * Raising this number makes onUpgrade run on devices that already hold an older file.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Tables are created and dropped in this order. A new stored class must be listed here, and
     * the version must be raised so that existing databases get its table.
     */
    private static final Class<?>[] TABLES = {
            Category.class,
            Program.class,
            Exercise.class,
            Video.class,
            Device.class,
            SelectedExercise.class
    };

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            // A failed table creation is rethrown unchecked, because onCreate cannot declare
            // SQLException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops every table and creates them again, so stored rows are lost on an upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true flag ignores errors from a table that does not exist yet, such as one
                // added since the old version.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        onCreate(database, connectionSource);
    }

    /**
     * Inserts the item, or updates the row with the same id.
     */
    @SuppressWarnings("unchecked")
    public <T> void createOrUpdate(T item) throws SQLException {
        // The cast is needed because getClass returns Class<? extends T>. An instance of a
        // subclass looks up the DAO of its own runtime class.
        Dao<T, ?> dao = getDao((Class<T>) item.getClass());
        dao.createOrUpdate(item);
    }

    public <T> List<T> getAll(Class<T> clazz) throws SQLException {
        Dao<T, ?> dao = getDao(clazz);
        return dao.queryForAll();
    }
}
