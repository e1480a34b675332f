/*
 * Runs each CacheDao query against SQLite. Inserts go through one insertion adapter, the two
 * updates by cacheId share executeUpdate, and every read builds its Cache objects in queryList.
 * Each write runs in its own transaction. Each read borrows a pooled RoomSQLiteQuery, which
 * queryList releases when it closes the cursor. find, findAll, getAllByCachedDate and
 * getDeletePending differ only in their SQL and in whether bindKey fills the four key arguments.
 */
package app.cache;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Implements CacheDao against the Cache table, as Room generates it. Dates are stored as
 * milliseconds since the epoch and isDeletePending as 0 or 1, so no type converter is needed.
 */
public final class CacheDao_Impl extends CacheDao {
  /**
   * The database that the adapter and shared statements below are bound to and that every query
   * runs on.
   */
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<Cache> __insertionAdapterOfCache;

  /**
   * Compiled once and reused: acquire hands the statement out and release returns it, so each call
   * must bind all its arguments again.
   */
  public final SharedSQLiteStatement __preparedStmtOfMarkDeletePending;

  public final SharedSQLiteStatement __preparedStmtOfDelete;

  public CacheDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCache = new EntityInsertionAdapter<Cache>(__db) {
      @Override
      protected String createQuery() {
        // cacheId 0 binds NULL, so SQLite assigns the next id.
        return "INSERT OR ABORT INTO `Cache` (`cacheId`,`cacheBasePath`,`cacheFileName`,`source`,`sourceIdentifier`,`name`,`path`,`fileId`,`fileSize`,`isDeletePending`,`cachedDate`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Cache entity) {
        // Argument positions 1 to 11 follow the column list in createQuery, so changing one means
        // changing the other.
        statement.bindLong(1, entity.getCacheId());
        statement.bindString(2, entity.getCacheBasePath());
        statement.bindString(3, entity.getCacheFileName());
        statement.bindString(4, entity.getSource());
        statement.bindString(5, entity.getSourceIdentifier());
        statement.bindString(6, entity.getName());
        // bindString does not take null, so the nullable columns are bound with bindNull instead.
        if (entity.getPath() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPath());
        }
        if (entity.getFileId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getFileId());
        }
        statement.bindLong(9, entity.getFileSize());
        // queryList reverses both conversions, with != 0 and new Date(long).
        statement.bindLong(10, entity.isDeletePending() ? 1 : 0);
        statement.bindLong(11, entity.getCachedDate().getTime());
      }
    };
    this.__preparedStmtOfMarkDeletePending = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE Cache SET isDeletePending = 1 WHERE cacheId = ?";
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM Cache WHERE cacheId = ?";
      }
    };
  }

  @Override
  public long insert(final Cache cache) {
    // The insert runs in its own transaction and returns the row id from insertAndReturnId. An OR
    // ABORT conflict throws, and endTransaction then rolls back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfCache.insertAndReturnId(cache);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Shared by markDeletePending and delete, whose only argument is the cacheId at position 1. The
   * outer finally returns the statement even when the update throws, so the shared statement stays
   * usable.
   */
  private void executeUpdate(final SharedSQLiteStatement statement, final int cacheId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = statement.acquire();
    _stmt.bindLong(1, cacheId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        // Reached only when the update did not throw. Without it, endTransaction rolls the change
        // back.
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      statement.release(_stmt);
    }
  }

  @Override
  public void markDeletePending(final int cacheId) {
    executeUpdate(__preparedStmtOfMarkDeletePending, cacheId);
  }

  @Override
  public void delete(final int cacheId) {
    executeUpdate(__preparedStmtOfDelete, cacheId);
  }

  /**
   * Fills positions 1 to 4 in the order the find and findAll queries use: source,
   * sourceIdentifier, path, fileId.
   */
  private static void bindKey(final RoomSQLiteQuery _statement, final String source, final String sourceIdentifier, final String path, final String fileId) {
    _statement.bindString(1, source);
    _statement.bindString(2, sourceIdentifier);
    if (path == null) {
      _statement.bindNull(3);
    } else {
      _statement.bindString(3, path);
    }
    if (fileId == null) {
      _statement.bindNull(4);
    } else {
      _statement.bindString(4, fileId);
    }
  }

  /**
   * Turns every row of the cursor into a Cache. Each column is looked up by name, so the column
   * order of SELECT * does not matter, and getColumnIndexOrThrow throws if a column is missing.
   * The finally block closes the cursor and releases the query object even when reading fails.
   */
  private List<Cache> queryList(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCacheId = CursorUtil.getColumnIndexOrThrow(_cursor, "cacheId");
      final int _cursorIndexOfCacheBasePath = CursorUtil.getColumnIndexOrThrow(_cursor, "cacheBasePath");
      final int _cursorIndexOfCacheFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "cacheFileName");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfSourceIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceIdentifier");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
      final int _cursorIndexOfIsDeletePending = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletePending");
      final int _cursorIndexOfCachedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedDate");
      // getCount sizes the list up front. An empty result gives an empty list, never null.
      final List<Cache> _result = new ArrayList<Cache>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(new Cache(
            _cursor.getInt(_cursorIndexOfCacheId),
            _cursor.getString(_cursorIndexOfCacheBasePath),
            _cursor.getString(_cursorIndexOfCacheFileName),
            _cursor.getString(_cursorIndexOfSource),
            _cursor.getString(_cursorIndexOfSourceIdentifier),
            _cursor.getString(_cursorIndexOfName),
            _cursor.isNull(_cursorIndexOfPath) ? null : _cursor.getString(_cursorIndexOfPath),
            _cursor.isNull(_cursorIndexOfFileId) ? null : _cursor.getString(_cursorIndexOfFileId),
            _cursor.getLong(_cursorIndexOfFileSize),
            _cursor.getInt(_cursorIndexOfIsDeletePending) != 0,
            new Date(_cursor.getLong(_cursorIndexOfCachedDate))));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Cache find(final String source, final String sourceIdentifier, final String path, final String fileId) {
    // Suppose two live rows share the key, cached at 1000 and 2000 ms. ORDER BY cachedDate DESC
    // LIMIT 1 returns only the 2000 ms row. With no match the list is empty, and null is returned.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Cache WHERE source = ? AND sourceIdentifier = ? AND path IS ? AND fileId IS ? AND isDeletePending = 0 ORDER BY cachedDate DESC LIMIT 1", 4);
    bindKey(_statement, source, sourceIdentifier, path, fileId);
    final List<Cache> _result = queryList(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public List<Cache> findAll(final String source, final String sourceIdentifier, final String path, final String fileId) {
    // Unlike find, this also returns rows marked isDeletePending.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Cache WHERE source = ? AND sourceIdentifier = ? AND path IS ? AND fileId IS ?", 4);
    bindKey(_statement, source, sourceIdentifier, path, fileId);
    return queryList(_statement);
  }

  @Override
  public List<Cache> getAllByCachedDate() {
    // The 0 passed to acquire is the argument count, since this query binds none.
    return queryList(RoomSQLiteQuery.acquire("SELECT * FROM Cache WHERE isDeletePending = 0 ORDER BY cachedDate ASC", 0));
  }

  @Override
  public List<Cache> getDeletePending() {
    return queryList(RoomSQLiteQuery.acquire("SELECT * FROM Cache WHERE isDeletePending = 1", 0));
  }

  /**
   * The DAO needs no type converters (NetworkFileCacheDatabase_Impl.getRequiredTypeConverters).
   */
  public static List<Class<?>> getDependencies() {
    // Collections.emptyList is immutable, so callers cannot add to it.
    return Collections.emptyList();
  }
}
