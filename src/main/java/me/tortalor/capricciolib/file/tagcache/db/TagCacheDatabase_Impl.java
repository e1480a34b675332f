/*
 * Room database implementation for the single TagCache table at schema version 1. createOpenHelper
 * builds a RoomOpenHelper whose delegate creates the table and its two unique indices. The
 * delegate also runs the registered callbacks on create, open and destructive migration, and
 * checks on open that the table on disk still matches the expected columns and indices.
 * createInvalidationTracker watches that same table, and clearAllTables empties it. getTagCacheDao
 * lazily hands out one TagCacheDao_Impl that all callers share.
 */
package me.tortalor.capricciolib.file.tagcache.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.tagcache.TagCacheDao;
import app.tagcache.TagCacheDao_Impl;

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

public final class TagCacheDatabase_Impl extends TagCacheDatabase {
    /**
     * Volatile because getTagCacheDao reads it without the lock.
     */
    public volatile TagCacheDao _tagCacheDao;

    /**
     * Room calls this once while building the database. The returned helper's callback does
     * creation, migration and validation when the file is first opened.
     */
    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 is the schema version. The first string passed after the delegate is the same
        // identity createAllTables writes to room_master_table, and RoomOpenHelper compares the
        // stored value with it on open.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The columns TagCacheDao_Impl reads and writes. tagCacheId is left out of its insert, so
                // SQLite assigns it. The two unique indices make the ABORT insert or update in
                // TagCacheDao.save fail when a path or fileId already belongs to another row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `TagCache` (`tagCacheId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `source` TEXT NOT NULL, `sourceIdentifier` TEXT NOT NULL, `path` TEXT, `fileId` TEXT, `fileName` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `fileLastModifiedDate` INTEGER NOT NULL, `cachedDate` INTEGER NOT NULL, `name` TEXT NOT NULL, `artistName` TEXT, `albumName` TEXT, `albumArtistName` TEXT, `genreName` TEXT, `discNo` TEXT, `trackNo` TEXT, `duration` REAL, `artworkThumbnail` BLOB)");
                // SQLite treats NULLs as distinct in a unique index. Two rows with the same source
                // and sourceIdentifier and a null path therefore do not clash here; only the
                // fileId index constrains them.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `idx_tagcache_source_path` ON `TagCache` (`source`, `sourceIdentifier`, `path`)");
                // Likewise, rows with a null fileId are kept apart only by the path index.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `idx_tagcache_source_fileid` ON `TagCache` (`source`, `sourceIdentifier`, `fileId`)");
                // RoomOpenHelper reads this table on each open to tell whether the file's schema
                // is the one this class expects.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '01e4f75043898a9a612d369006df20b8')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Room calls this when it falls back to a destructive migration. The table is
                // dropped before callbacks hear of it, and createAllTables follows.
                db.execSQL("DROP TABLE IF EXISTS `TagCache`");
                // mCallbacks is null when the builder was given no callbacks, hence the check.
                final List<? extends RoomDatabase.Callback> _callbacks = TagCacheDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                // Runs only for a freshly created file, after createAllTables.
                final List<? extends RoomDatabase.Callback> _callbacks = TagCacheDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase must be set before the invalidation tracker is initialised, since the
                // tracker installs its bookkeeping on this connection.
                TagCacheDatabase_Impl.this.mDatabase = db;
                TagCacheDatabase_Impl.this.internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = TagCacheDatabase_Impl.this.mCallbacks;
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
                // Clears Room's FTS sync triggers after a migration; this schema declares no FTS
                // table, so none are rebuilt.
                DBUtil.dropFtsSyncTriggers(db);
            }

            // Runs on open after creation or migration. An invalid result makes RoomOpenHelper
            // fail the open with the expected-versus-found message built below.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Must match createAllTables column for column: true means NOT NULL.
                final HashMap<String, TableInfo.Column> _columnsTagCache = new HashMap<String, TableInfo.Column>(18);
                // The arguments are name, type, NOT NULL, primary key position (1 for tagCacheId,
                // 0 for every other column), default value and the created-from marker.
                _columnsTagCache.put("tagCacheId", new TableInfo.Column("tagCacheId", "INTEGER", true, 1, null, 1));
                _columnsTagCache.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, 1));
                _columnsTagCache.put("sourceIdentifier", new TableInfo.Column("sourceIdentifier", "TEXT", true, 0, null, 1));
                _columnsTagCache.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, 1));
                _columnsTagCache.put("fileId", new TableInfo.Column("fileId", "TEXT", false, 0, null, 1));
                _columnsTagCache.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 0, null, 1));
                _columnsTagCache.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true, 0, null, 1));
                _columnsTagCache.put("fileLastModifiedDate", new TableInfo.Column("fileLastModifiedDate", "INTEGER", true, 0, null, 1));
                _columnsTagCache.put("cachedDate", new TableInfo.Column("cachedDate", "INTEGER", true, 0, null, 1));
                _columnsTagCache.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsTagCache.put("artistName", new TableInfo.Column("artistName", "TEXT", false, 0, null, 1));
                _columnsTagCache.put("albumName", new TableInfo.Column("albumName", "TEXT", false, 0, null, 1));
                _columnsTagCache.put("albumArtistName", new TableInfo.Column("albumArtistName", "TEXT", false, 0, null, 1));
                _columnsTagCache.put("genreName", new TableInfo.Column("genreName", "TEXT", false, 0, null, 1));
                _columnsTagCache.put("discNo", new TableInfo.Column("discNo", "TEXT", false, 0, null, 1));
                _columnsTagCache.put("trackNo", new TableInfo.Column("trackNo", "TEXT", false, 0, null, 1));
                _columnsTagCache.put("duration", new TableInfo.Column("duration", "REAL", false, 0, null, 1));
                _columnsTagCache.put("artworkThumbnail", new TableInfo.Column("artworkThumbnail", "BLOB", false, 0, null, 1));
                // The table has no foreign keys, but the empty set still takes part in the
                // equality check.
                final HashSet<TableInfo.ForeignKey> _foreignKeysTagCache = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTagCache = new HashSet<TableInfo.Index>(2);
                // Both indices are expected unique with ascending columns. Changing an index in
                // createAllTables without changing it here fails validation.
                _indicesTagCache.add(new TableInfo.Index("idx_tagcache_source_path", true, Arrays.<String>asList("source", "sourceIdentifier", "path"), Arrays.<String>asList("ASC", "ASC", "ASC")));
                _indicesTagCache.add(new TableInfo.Index("idx_tagcache_source_fileid", true, Arrays.<String>asList("source", "sourceIdentifier", "fileId"), Arrays.<String>asList("ASC", "ASC", "ASC")));
                final TableInfo _infoTagCache = new TableInfo("TagCache", _columnsTagCache, _foreignKeysTagCache, _indicesTagCache);
                final TableInfo _existingTagCache = TableInfo.read(db, "TagCache");
                if (!_infoTagCache.equals(_existingTagCache)) {
                    // The message names the entity class app.tagcache.TagCache and prints both
                    // descriptions for comparison.
                    return new RoomOpenHelper.ValidationResult(false, "TagCache(app.tagcache.TagCache).\n"
                            + " Expected:\n" + _infoTagCache + "\n"
                            + " Found:\n" + _existingTagCache);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "01e4f75043898a9a612d369006df20b8", "4a26f39b48eac1fd10fca0866e7a7100");
        // A null name gives an in-memory database; otherwise the name is the file name in the
        // app's database folder.
        final SupportSQLiteOpenHelper.Configuration _info = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_info);
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables or views, so the tracker maps only the one table name.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "TagCache");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `TagCache`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint runs even when the delete failed. It flushes the write-ahead log into
            // the main file before VACUUM compacts it.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction. If the caller holds an outer one, the delete
            // commits with it and the file is not compacted here.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // Version 1 has nothing to migrate from, so the list is empty.
        return new ArrayList<Migration>();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Room checks that every converter type listed for the DAO was supplied to the builder.
        _typeConvertersMap.put(TagCacheDao.class, TagCacheDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public TagCacheDao getTagCacheDao() {
        // Double-checked locking, so racing threads create only one TagCacheDao_Impl.
        if (_tagCacheDao != null) {
            return _tagCacheDao;
        } else {
            synchronized(this) {
                if (_tagCacheDao == null) {
                    _tagCacheDao = new TagCacheDao_Impl(this);
                }
                return _tagCacheDao;
            }
        }
    }
}
