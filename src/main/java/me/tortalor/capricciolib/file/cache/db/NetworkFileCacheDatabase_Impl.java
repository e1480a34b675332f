/*
 * Backs NetworkFileCacheDatabase with one table, Cache, keyed by an autoincrement cacheId and
 * carrying four indexes, plus the room_master_table row that Room uses to identify the schema.
 * createOpenHelper hands a RoomOpenHelper delegate to the configured factory. On the first open,
 * that delegate creates or drops tables, compares the live table with the expected shape and, in
 * onOpen, stores the connection and starts the invalidation tracker. The tracker from
 * createInvalidationTracker follows Cache only. cacheDao lazily builds one shared DAO, and
 * clearAllTables empties Cache off the main thread.
 */
package me.tortalor.capricciolib.file.cache.db;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.cache.CacheDao;
import app.cache.CacheDao_Impl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.Migration;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class NetworkFileCacheDatabase_Impl extends NetworkFileCacheDatabase {
    /**
     * Volatile so that the unlocked read in cacheDao sees either null or a fully constructed DAO,
     * never a half-built one.
     */
    public volatile CacheDao _cacheDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 20000 is the schema version. The first string after the delegate is the identity hash
        // that createAllTables also stores, so both must change together with the table.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(20000) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // isDeletePending is the only column with a SQL default, so a row inserted without
                // it stores 0. onValidateSchema expects this same default text.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Cache` (`cacheId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cacheBasePath` TEXT NOT NULL, `cacheFileName` TEXT NOT NULL, `source` TEXT NOT NULL, `sourceIdentifier` TEXT NOT NULL, `name` TEXT NOT NULL, `path` TEXT, `fileId` TEXT, `fileSize` INTEGER NOT NULL, `isDeletePending` INTEGER NOT NULL DEFAULT 0, `cachedDate` INTEGER NOT NULL)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `cacheBasePathIndex` ON `Cache` (`cacheBasePath`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `cacheFileNameIndex` ON `Cache` (`cacheFileName`)");
                // Composite index in the order source, sourceIdentifier, path, fileId. SQLite can
                // use it for lookups that constrain a leading prefix of these columns, such as
                // source alone or source with sourceIdentifier.
                db.execSQL("CREATE INDEX IF NOT EXISTS `sourceInfoIndex` ON `Cache` (`source`, `sourceIdentifier`, `path`, `fileId`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `cachedDateIndex` ON `Cache` (`cachedDate`)");
                // On open, Room reads the identity hash stored here to decide whether the file
                // matches this schema.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '62819867823c19186f9319b978180e7a')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Used by the destructive fallback. Callbacks hear onDestructiveMigration after
                // the drop, and RoomOpenHelper then recreates the tables.
                db.execSQL("DROP TABLE IF EXISTS `Cache`");
                final List<? extends RoomDatabase.Callback> _callbacks = NetworkFileCacheDatabase_Impl.this.mCallbacks;
                // The guard is needed because mCallbacks is null when no callbacks were
                // registered.
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : NetworkFileCacheDatabase_Impl.this.mCallbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                // Runs once after createAllTables on a new file, so callbacks see the empty table.
                final List<? extends RoomDatabase.Callback> _callbacks = NetworkFileCacheDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : NetworkFileCacheDatabase_Impl.this.mCallbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The connection is stored and the tracker started before any callback's onOpen
                // runs.
                NetworkFileCacheDatabase_Impl.this.mDatabase = db;
                NetworkFileCacheDatabase_Impl.this.internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = NetworkFileCacheDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : NetworkFileCacheDatabase_Impl.this.mCallbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
                // Clears any leftover FTS sync triggers after a migration. Cache is not an FTS
                // table.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Eleven columns are expected. cacheId alone has primary-key position 1, path and
                // fileId may be null, and isDeletePending carries the default "0", which must
                // match the DEFAULT in createAllTables.
                final HashMap<String, TableInfo.Column> _columnsCache = new HashMap<String, TableInfo.Column>(11);
                _columnsCache.put("cacheId", new TableInfo.Column("cacheId", "INTEGER", true, 1, null, 1));
                _columnsCache.put("cacheBasePath", new TableInfo.Column("cacheBasePath", "TEXT", true, 0, null, 1));
                _columnsCache.put("cacheFileName", new TableInfo.Column("cacheFileName", "TEXT", true, 0, null, 1));
                _columnsCache.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, 1));
                _columnsCache.put("sourceIdentifier", new TableInfo.Column("sourceIdentifier", "TEXT", true, 0, null, 1));
                _columnsCache.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsCache.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, 1));
                _columnsCache.put("fileId", new TableInfo.Column("fileId", "TEXT", false, 0, null, 1));
                _columnsCache.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true, 0, null, 1));
                _columnsCache.put("isDeletePending", new TableInfo.Column("isDeletePending", "INTEGER", true, 0, "0", 1));
                _columnsCache.put("cachedDate", new TableInfo.Column("cachedDate", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCache = new HashSet<TableInfo.ForeignKey>(0);
                // Four non-unique ascending indexes. sourceInfoIndex lists its columns in the
                // CREATE INDEX order, and a different order would compare unequal.
                final HashSet<TableInfo.Index> _indicesCache = new HashSet<TableInfo.Index>(4);
                _indicesCache.add(new TableInfo.Index("cacheBasePathIndex", false, Arrays.<String>asList("cacheBasePath"), Arrays.<String>asList("ASC")));
                _indicesCache.add(new TableInfo.Index("cacheFileNameIndex", false, Arrays.<String>asList("cacheFileName"), Arrays.<String>asList("ASC")));
                _indicesCache.add(new TableInfo.Index("sourceInfoIndex", false, Arrays.<String>asList("source", "sourceIdentifier", "path", "fileId"), Arrays.<String>asList("ASC", "ASC", "ASC", "ASC")));
                _indicesCache.add(new TableInfo.Index("cachedDateIndex", false, Arrays.<String>asList("cachedDate"), Arrays.<String>asList("ASC")));
                final TableInfo _infoCache = new TableInfo("Cache", _columnsCache, _foreignKeysCache, _indicesCache);
                // Reads the table as it exists in the file. Any difference in columns, defaults or
                // indexes fails the equals test below.
                final TableInfo _existingCache = TableInfo.read(db, "Cache");
                if (!_infoCache.equals(_existingCache)) {
                    // A false result makes RoomOpenHelper fail the open, and the message shows
                    // both shapes for comparison.
                    return new RoomOpenHelper.ValidationResult(false, "Cache(me.tortalor.capricciolib.file.cache.db.Cache).\n"
                            + " Expected:\n" + _infoCache + "\n"
                            + " Found:\n" + _existingCache);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "62819867823c19186f9319b978180e7a", "9a47e09f651151fb9889c9490b18c119");
        // The context and file name come from the builder. A null name gives an in-memory
        // database.
        final SupportSQLiteOpenHelper.Configuration _info = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _sqliteOpenHelper = configuration.sqliteOpenHelperFactory.create(_info);
        return _sqliteOpenHelper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables and no views, so the tracker reports only writes to Cache.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Cache");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, because the delete, checkpoint and VACUUM all block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // If the delete throws, endTransaction runs without success having been marked, so the
            // rows stay.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Cache`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint folds the WAL into the main file so that VACUUM can reclaim space.
            // VACUUM is skipped while an enclosing transaction is still open, because SQLite
            // rejects it there.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends androidx.room.migration.AutoMigrationSpec>, androidx.room.migration.AutoMigrationSpec> autoMigrationSpecs) {
        // No automatic migrations are declared for this database.
        return Arrays.asList();
    }

    @Override
    public Set<Class<? extends androidx.room.migration.AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // Always empty, because no auto-migration needs a spec.
        final Set<Class<? extends androidx.room.migration.AutoMigrationSpec>> _autoMigrationSpecs = new HashSet<Class<? extends androidx.room.migration.AutoMigrationSpec>>();
        return _autoMigrationSpecs;
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Maps the DAO class to the classes that CacheDao_Impl reports through getDependencies.
        // Room checks these against the converters given to the builder.
        _typeConvertersMap.put(CacheDao.class, CacheDao_Impl.getDependencies());
        return _typeConvertersMap;
    }

    @Override
    public CacheDao cacheDao() {
        // Double-checked locking. The lock is taken only until the DAO exists, and the second null
        // test stops two threads from each creating a CacheDao_Impl.
        if (_cacheDao != null) {
            return _cacheDao;
        } else {
            synchronized(this) {
                if(_cacheDao == null) {
                    _cacheDao = new CacheDao_Impl(this);
                }
                return _cacheDao;
            }
        }
    }
}
