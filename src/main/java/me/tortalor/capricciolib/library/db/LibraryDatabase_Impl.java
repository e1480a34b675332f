/*
 * Opens, checks and serves the SQLite store behind LibraryDatabase, which holds one table, Song.
 * createOpenHelper gives Room a delegate that creates the table, drops it, validates it against
 * the expected columns and stores the connection once it is open. It then passes that delegate to
 * the configured SQLite helper factory. createInvalidationTracker registers Song so that observers
 * hear of writes to it, and clearAllTables empties it. getSongDao creates one MusicLibraryDao_Impl
 * bound to this database on first use and returns that same instance on every later call.
 */
package me.tortalor.capricciolib.library.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.library.MusicLibraryDao;
import app.library.MusicLibraryDao_Impl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class LibraryDatabase_Impl extends LibraryDatabase {
    /**
     * Volatile because getSongDao reads it without the lock.
     */
    public volatile MusicLibraryDao _songDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 is the schema version this delegate describes; a file recorded at another version
        // goes through Room's migration path instead of createAllTables.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The fifteen columns of MusicLibraryDao_Impl's insert, in the same order. songId is filled
                // in by SQLite when the insert binds NULL; name and fileSource are non-null in Song.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Song` (`songId` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT NOT NULL, `fileSource` TEXT NOT NULL, `fileName` TEXT, `fileParentName` TEXT, `path` TEXT, `artistName` TEXT, `albumName` TEXT, `albumArtistName` TEXT, `genreName` TEXT, `discNo` TEXT, `trackNo` TEXT, `duration` REAL, `iPodSongIdentifier` TEXT, `artworkThumbnail` BLOB)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The identity hash written here equals the first hash passed to RoomOpenHelper
                // below; on each open Room compares the stored row with the hashes it was given
                // and fails the open when neither matches.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5c3e4f548747b9424551b0604998877c')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Song is dropped before the callbacks are told of the destructive migration, so
                // they see the emptied schema.
                db.execSQL("DROP TABLE IF EXISTS `Song`");
                final List<? extends RoomDatabase.Callback> _callbacks = LibraryDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                // Runs only after createAllTables has built a new file, so onCreate callbacks can
                // already write to Song.
                final List<? extends RoomDatabase.Callback> _callbacks = LibraryDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The connection is stored and the invalidation tracker set up on it before any
                // user onOpen callback runs.
                LibraryDatabase_Impl.this.mDatabase = db;
                LibraryDatabase_Impl.this.internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = LibraryDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
                // Removes Room's FTS sync triggers from the file after a migration; Song itself is
                // not an FTS table.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Must match createAllTables column for column: true means NOT NULL.
                final HashMap<String, TableInfo.Column> _columnsSong = new HashMap<String, TableInfo.Column>(15);
                // The fourth argument is the column's primary key position: 1 for songId and 0 for
                // every other column. songId reports false for not-null because its CREATE
                // statement carries no NOT NULL.
                _columnsSong.put("songId", new TableInfo.Column("songId", "INTEGER", false, 1, null, 1));
                _columnsSong.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsSong.put("fileSource", new TableInfo.Column("fileSource", "TEXT", true, 0, null, 1));
                _columnsSong.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, 1));
                _columnsSong.put("fileParentName", new TableInfo.Column("fileParentName", "TEXT", false, 0, null, 1));
                _columnsSong.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, 1));
                _columnsSong.put("artistName", new TableInfo.Column("artistName", "TEXT", false, 0, null, 1));
                _columnsSong.put("albumName", new TableInfo.Column("albumName", "TEXT", false, 0, null, 1));
                _columnsSong.put("albumArtistName", new TableInfo.Column("albumArtistName", "TEXT", false, 0, null, 1));
                _columnsSong.put("genreName", new TableInfo.Column("genreName", "TEXT", false, 0, null, 1));
                _columnsSong.put("discNo", new TableInfo.Column("discNo", "TEXT", false, 0, null, 1));
                _columnsSong.put("trackNo", new TableInfo.Column("trackNo", "TEXT", false, 0, null, 1));
                _columnsSong.put("duration", new TableInfo.Column("duration", "REAL", false, 0, null, 1));
                _columnsSong.put("iPodSongIdentifier", new TableInfo.Column("iPodSongIdentifier", "TEXT", false, 0, null, 1));
                _columnsSong.put("artworkThumbnail", new TableInfo.Column("artworkThumbnail", "BLOB", false, 0, null, 1));
                // No foreign keys or indices are expected, so an index added to the file by other
                // means makes validation fail.
                final HashSet<TableInfo.ForeignKey> _foreignKeysSong = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSong = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSong = new TableInfo("Song", _columnsSong, _foreignKeysSong, _indicesSong);
                // Reads the live columns, keys and indices of Song from the open file.
                final TableInfo _existingSong = TableInfo.read(db, "Song");
                // A mismatch returns false with both layouts in the message, and Room then refuses
                // the open instead of running DAO queries on a wrong schema.
                if (!_infoSong.equals(_existingSong)) {
                    return new RoomOpenHelper.ValidationResult(false, "Song(app.library.Song).\n"
                            + " Expected:\n" + _infoSong + "\n"
                            + " Found:\n" + _existingSong);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "5c3e4f548747b9424551b0604998877c", "ceb6626c20602d918f31f51039d7126a");
        // A null configuration.name gives an in-memory database, as SupportSQLiteOpenHelper treats
        // an unnamed database.
        final SupportSQLiteOpenHelper.Configuration _info = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_info);
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // There are no shadow tables or views, so Song is the only table whose writes invalidate
        // observed queries.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Song");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Song`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint and VACUUM sit in finally, so they run even when the DELETE fails.
            // VACUUM is skipped while an outer transaction is still open, since SQLite rejects
            // VACUUM inside a transaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No auto-migrations are declared, so only migrations added on the builder apply.
        return new ArrayList<Migration>();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Lists the converter classes MusicLibraryDao_Impl needs, so Room can check that they were
        // supplied to the builder.
        _typeConvertersMap.put(MusicLibraryDao.class, MusicLibraryDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public MusicLibraryDao getSongDao() {
        // Double-checked locking, so racing threads create only one MusicLibraryDao_Impl.
        if (_songDao != null) {
            return _songDao;
        } else {
            synchronized(this) {
                if (_songDao == null) {
                    _songDao = new MusicLibraryDao_Impl(this);
                }
                return _songDao;
            }
        }
    }
}
