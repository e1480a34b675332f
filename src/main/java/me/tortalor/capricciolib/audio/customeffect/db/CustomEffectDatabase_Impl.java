/*
 * Backs CustomEffectDatabase with one SQLite table, Effect, plus two indexes and the
 * room_master_table row that Room uses to identify the schema. createOpenHelper passes a
 * RoomOpenHelper delegate to the configured factory, so table creation, destructive drops, open
 * callbacks and the schema check all run through that delegate when the file is first opened.
 * onOpen stores the live connection and starts the tracker built by createInvalidationTracker,
 * which watches only Effect. getEffectDao lazily builds one DAO bound to this database, and
 * clearAllTables empties Effect off the main thread.
 */
package me.tortalor.capricciolib.audio.customeffect.db;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.effect.dao.CustomEffectDao;
import app.effect.dao.CustomEffectDao_Impl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.Migration;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class CustomEffectDatabase_Impl extends CustomEffectDatabase {
    /**
     * Must stay volatile. getEffectDao reads this field without the lock, and volatile makes a fully
     * built DAO visible to other threads.
     */
    public volatile CustomEffectDao _effectDao;

    /**
     * RoomDatabase calls this during setup. The returned helper opens the file lazily, and the
     * delegate callbacks below run only on that first open.
     */
    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 20001 is the schema version given to RoomOpenHelper. The first string after the delegate
        // is the identity hash that createAllTables also writes into room_master_table, so the two
        // copies must always change together.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(20001) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Runs only for a new file or after dropAllTables, and IF NOT EXISTS keeps a
                // repeated call from failing. Column names, types and NOT NULL flags must match
                // onValidateSchema, or the next open reports a mismatch.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Effect` (`effectId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverEffectCode` TEXT, `serverParentEffectCode` TEXT, `serverUserCode` TEXT, `name` TEXT NOT NULL, `author` TEXT, `description` TEXT, `tags` TEXT, `createdDate` INTEGER NOT NULL, `modifiedDate` INTEGER NOT NULL, `effectDataInfoJson` TEXT NOT NULL, `effectArrayJson` TEXT NOT NULL, `effectOrder` INTEGER NOT NULL)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `nameIndex` ON `Effect` (`name`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `effectOrderIndex` ON `Effect` (`effectOrder`)");
                // On open, Room reads the stored identity hash from this table to decide whether
                // the file matches the schema or needs migrating.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ce2add3d18cbda7b4a79867aed6e2f3e')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Used by the destructive fallback. Once the table is gone, each registered
                // callback receives onDestructiveMigration, and RoomOpenHelper then recreates the
                // tables.
                db.execSQL("DROP TABLE IF EXISTS `Effect`");
                final List<? extends RoomDatabase.Callback> _callbacks = CustomEffectDatabase_Impl.this.mCallbacks;
                // mCallbacks is null when the builder registered no callbacks, so the loop is
                // guarded.
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : CustomEffectDatabase_Impl.this.mCallbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                // Runs once, right after createAllTables on a new file, so callbacks can act on
                // the empty tables.
                final List<? extends RoomDatabase.Callback> _callbacks = CustomEffectDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : CustomEffectDatabase_Impl.this.mCallbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The connection is stored before the tracker is set up and before any callback's
                // onOpen runs, so callbacks already see a database whose writes are tracked.
                CustomEffectDatabase_Impl.this.mDatabase = db;
                CustomEffectDatabase_Impl.this.internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = CustomEffectDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : CustomEffectDatabase_Impl.this.mCallbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
                // Clears any leftover FTS sync triggers after a migration. This schema declares no
                // FTS tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Each Column gives the name, SQL type, not-null flag and primary-key position.
                // effectId alone has position 1, and, for example, name is required while author
                // may be null.
                final HashMap<String, TableInfo.Column> _columnsEffect = new HashMap<String, TableInfo.Column>(13);
                _columnsEffect.put("effectId", new TableInfo.Column("effectId", "INTEGER", true, 1, null, 1));
                _columnsEffect.put("serverEffectCode", new TableInfo.Column("serverEffectCode", "TEXT", false, 0, null, 1));
                _columnsEffect.put("serverParentEffectCode", new TableInfo.Column("serverParentEffectCode", "TEXT", false, 0, null, 1));
                _columnsEffect.put("serverUserCode", new TableInfo.Column("serverUserCode", "TEXT", false, 0, null, 1));
                _columnsEffect.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsEffect.put("author", new TableInfo.Column("author", "TEXT", false, 0, null, 1));
                _columnsEffect.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
                _columnsEffect.put("tags", new TableInfo.Column("tags", "TEXT", false, 0, null, 1));
                _columnsEffect.put("createdDate", new TableInfo.Column("createdDate", "INTEGER", true, 0, null, 1));
                _columnsEffect.put("modifiedDate", new TableInfo.Column("modifiedDate", "INTEGER", true, 0, null, 1));
                _columnsEffect.put("effectDataInfoJson", new TableInfo.Column("effectDataInfoJson", "TEXT", true, 0, null, 1));
                _columnsEffect.put("effectArrayJson", new TableInfo.Column("effectArrayJson", "TEXT", true, 0, null, 1));
                _columnsEffect.put("effectOrder", new TableInfo.Column("effectOrder", "INTEGER", true, 0, null, 1));
                // Effect has no foreign keys. Both indexes are non-unique, single-column and
                // ascending, matching the CREATE INDEX statements.
                final HashSet<TableInfo.ForeignKey> _foreignKeysEffect = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesEffect = new HashSet<TableInfo.Index>(2);
                _indicesEffect.add(new TableInfo.Index("nameIndex", false, Arrays.<String>asList("name"), Arrays.<String>asList("ASC")));
                _indicesEffect.add(new TableInfo.Index("effectOrderIndex", false, Arrays.<String>asList("effectOrder"), Arrays.<String>asList("ASC")));
                final TableInfo _infoEffect = new TableInfo("Effect", _columnsEffect, _foreignKeysEffect, _indicesEffect);
                // TableInfo.read inspects the file as it is now. A missing index or a changed
                // nullability makes the comparison below unequal.
                final TableInfo _existingEffect = TableInfo.read(db, "Effect");
                if (!_infoEffect.equals(_existingEffect)) {
                    // A false result makes RoomOpenHelper fail the open, and this message shows
                    // the expected and found shapes side by side.
                    return new RoomOpenHelper.ValidationResult(false, "Effect(me.tortalor.capricciolib.audio.customeffect.db.Effect).\n"
                            + " Expected:\n" + _infoEffect + "\n"
                            + " Found:\n" + _existingEffect);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "ce2add3d18cbda7b4a79867aed6e2f3e", "17e7d47c9ef45bab607facd0aaa64286");
        // The context and file name come from the builder's configuration. A null name gives an
        // in-memory database.
        final SupportSQLiteOpenHelper.Configuration _info = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _sqliteOpenHelper = configuration.sqliteOpenHelperFactory.create(_info);
        return _sqliteOpenHelper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables and no views, so observers are told only about writes to
        // Effect.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Effect");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, because the delete, checkpoint and VACUUM below
        // all block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete runs inside Room's transaction. If execSQL throws, endTransaction rolls
            // it back and nothing is committed.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Effect`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A full WAL checkpoint copies committed pages into the main file before VACUUM.
            // SQLite refuses VACUUM inside a transaction, so it is skipped while a caller's outer
            // transaction is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends androidx.room.migration.AutoMigrationSpec>, androidx.room.migration.AutoMigrationSpec> autoMigrationSpecs) {
        // No automatic migrations are declared, so schema upgrades depend on what the builder
        // supplies.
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
        // Room checks each converter class listed here against the converters given to the
        // builder.
        _typeConvertersMap.put(CustomEffectDao.class, CustomEffectDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public CustomEffectDao getEffectDao() {
        // Double-checked locking. The fast path skips the lock once the DAO exists. The null test
        // is repeated under the lock so that racing threads create only one CustomEffectDao_Impl.
        if (_effectDao != null) {
            return _effectDao;
        } else {
            synchronized(this) {
                if(_effectDao == null) {
                    _effectDao = new CustomEffectDao_Impl(this);
                }
                return _effectDao;
            }
        }
    }
}
