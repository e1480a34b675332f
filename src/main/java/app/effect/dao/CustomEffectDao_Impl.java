/*
 * Runs each CustomEffectDao query against SQLite and wraps that class's open edit methods in
 * transactions. A single-statement write acquires a shared compiled statement, binds its arguments
 * and passes it to executeUpdate, which commits it and returns the statement. A read borrows a
 * pooled RoomSQLiteQuery, walks a cursor and releases both in finally. Each transaction override
 * calls the body in the parent class. That body's queries come back into this class and open
 * nested transactions, which join the outer one, so an edit such as moveEffect commits all its
 * UPDATEs together or none of them.
 */
package app.effect.dao;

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
import java.util.Map;

/**
 * Implements CustomEffectDao against the Effect table, as Room generates it: the queries run here,
 * and every @Transaction method of CustomEffectDao runs its body in one transaction. Dates are
 * stored as milliseconds since the epoch, so no type converter is needed.
 */
public final class CustomEffectDao_Impl extends CustomEffectDao {
  /**
   * The database that every statement below is compiled for and every query runs on.
   */
  public final RoomDatabase __db;

  /**
   * Builds the INSERT once and binds one Effect into it on each call.
   */
  public final EntityInsertionAdapter<Effect> __insertionAdapterOfEffect;

  public final SharedSQLiteStatement __preparedStmtOfDeleteEffect;

  /**
   * Each shared statement is compiled once and reused: acquire hands it out and release returns
   * it, so every caller binds all its arguments again.
   */
  public final SharedSQLiteStatement __preparedStmtOfSetEffectOrder;

  public final SharedSQLiteStatement __preparedStmtOfSetName;

  public final SharedSQLiteStatement __preparedStmtOfSetDescription;

  public final SharedSQLiteStatement __preparedStmtOfSetServerCodes;

  public final SharedSQLiteStatement __preparedStmtOfSetEffectArrayJson;

  public final SharedSQLiteStatement __preparedStmtOfSetEffectDataInfoJson;

  public CustomEffectDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEffect = new EntityInsertionAdapter<Effect>(__db) {
      @Override
      protected String createQuery() {
        // effectId 0 binds NULL, so SQLite assigns the next id.
        return "INSERT OR ABORT INTO `Effect` (`effectId`,`serverEffectCode`,`serverParentEffectCode`,`serverUserCode`,`name`,`author`,`description`,`tags`,`createdDate`,`modifiedDate`,`effectDataInfoJson`,`effectArrayJson`,`effectOrder`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Effect entity) {
        // Positions 1 to 13 follow the column list in createQuery. Several Effect properties have
        // different names from their columns: effectCode goes to serverEffectCode, username to
        // author, createdAt to createdDate and updatedAt to modifiedDate.
        statement.bindLong(1, entity.getEffectId());
        bindStringOrNull(statement, 2, entity.getEffectCode());
        bindStringOrNull(statement, 3, entity.getParentEffectCode());
        bindStringOrNull(statement, 4, entity.getUserCode());
        statement.bindString(5, entity.getName());
        bindStringOrNull(statement, 6, entity.getUsername());
        bindStringOrNull(statement, 7, entity.getDescription());
        bindStringOrNull(statement, 8, entity.getTags());
        // getAllEffects and getEffect rebuild these dates with new Date(long) from the same
        // columns.
        statement.bindLong(9, entity.getCreatedAt().getTime());
        statement.bindLong(10, entity.getUpdatedAt().getTime());
        statement.bindString(11, entity.getEffectDataInfo());
        statement.bindString(12, entity.getEffectArray());
        statement.bindLong(13, entity.getEffectOrder());
      }
    };
    this.__preparedStmtOfDeleteEffect = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM Effect WHERE effectId = ?";
      }
    };
    this.__preparedStmtOfSetEffectOrder = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE Effect SET effectOrder = ? WHERE effectId = ?";
      }
    };
    // setName, setDescription, setServerCodes and the two JSON setters each write modifiedDate
    // alongside the new value, with the time bound by the caller.
    this.__preparedStmtOfSetName = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE Effect SET name = ?, modifiedDate = ? WHERE effectId = ?";
      }
    };
    this.__preparedStmtOfSetDescription = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE Effect SET description = ?, modifiedDate = ? WHERE effectId = ?";
      }
    };
    this.__preparedStmtOfSetServerCodes = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE Effect SET serverEffectCode = ?, serverParentEffectCode = ?, serverUserCode = ?, modifiedDate = ? WHERE effectId = ?";
      }
    };
    this.__preparedStmtOfSetEffectArrayJson = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE Effect SET effectArrayJson = ?, modifiedDate = ? WHERE effectId = ?";
      }
    };
    this.__preparedStmtOfSetEffectDataInfoJson = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE Effect SET effectDataInfoJson = ?, modifiedDate = ? WHERE effectId = ?";
      }
    };
  }

  /**
   * bindString does not take null, so each nullable value goes through here and is bound as SQL
   * NULL instead.
   */
  private static void bindStringOrNull(final SupportSQLiteStatement statement, final int index, final String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  /* ---------- Queries ---------- */

  @Override
  public long insert(final Effect effect) {
    // The insert runs in its own transaction and returns the row id of the new effect. When
    // insertEffect calls it, this transaction joins insertEffect's.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfEffect.insertAndReturnId(effect);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs a shared statement whose arguments are already bound, in its own transaction.
   */
  private void executeUpdate(final SharedSQLiteStatement statement, final SupportSQLiteStatement _stmt) {
    // The outer finally returns the statement even if beginTransaction or the update throws.
    // setTransactionSuccessful is reached only when the update succeeds; otherwise endTransaction
    // rolls back.
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      statement.release(_stmt);
    }
  }

  @Override
  public void deleteEffect(final int effectId) {
    // Each write first calls assertNotSuspendingTransaction, which throws when a coroutine
    // transaction is open but not on this thread.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEffect.acquire();
    // Placeholders are numbered in the order they appear in the SQL; here the id is the only one.
    _stmt.bindLong(1, effectId);
    executeUpdate(__preparedStmtOfDeleteEffect, _stmt);
  }

  @Override
  public void setEffectOrder(final int effectId, final int effectOrder) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetEffectOrder.acquire();
    // The SQL names effectOrder before effectId, so the arguments are bound in the reverse of the
    // parameter order.
    _stmt.bindLong(1, effectOrder);
    _stmt.bindLong(2, effectId);
    executeUpdate(__preparedStmtOfSetEffectOrder, _stmt);
  }

  @Override
  public void setName(final int effectId, final String name, final Date modifiedDate) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetName.acquire();
    _stmt.bindString(1, name);
    // modifiedDate is bound as milliseconds at position 2, between the new value and the id at
    // position 3.
    _stmt.bindLong(2, modifiedDate.getTime());
    _stmt.bindLong(3, effectId);
    executeUpdate(__preparedStmtOfSetName, _stmt);
  }

  @Override
  public void setDescription(final int effectId, final String description, final Date modifiedDate) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetDescription.acquire();
    // A null description is stored as NULL.
    bindStringOrNull(_stmt, 1, description);
    _stmt.bindLong(2, modifiedDate.getTime());
    _stmt.bindLong(3, effectId);
    executeUpdate(__preparedStmtOfSetDescription, _stmt);
  }

  @Override
  public void setServerCodes(final int effectId, final String effectCode, final String parentEffectCode, final String userCode, final Date modifiedDate) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetServerCodes.acquire();
    // Any of the three codes may be null, and each null is stored as NULL.
    bindStringOrNull(_stmt, 1, effectCode);
    bindStringOrNull(_stmt, 2, parentEffectCode);
    bindStringOrNull(_stmt, 3, userCode);
    _stmt.bindLong(4, modifiedDate.getTime());
    _stmt.bindLong(5, effectId);
    executeUpdate(__preparedStmtOfSetServerCodes, _stmt);
  }

  @Override
  public void setEffectArrayJson(final int effectId, final String effectArrayJson, final Date modifiedDate) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetEffectArrayJson.acquire();
    // The component edits pass the whole serialized array here, so one call rewrites every
    // component.
    _stmt.bindString(1, effectArrayJson);
    _stmt.bindLong(2, modifiedDate.getTime());
    _stmt.bindLong(3, effectId);
    executeUpdate(__preparedStmtOfSetEffectArrayJson, _stmt);
  }

  @Override
  public void setEffectDataInfoJson(final int effectId, final String effectDataInfoJson, final Date modifiedDate) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetEffectDataInfoJson.acquire();
    _stmt.bindString(1, effectDataInfoJson);
    _stmt.bindLong(2, modifiedDate.getTime());
    _stmt.bindLong(3, effectId);
    executeUpdate(__preparedStmtOfSetEffectDataInfoJson, _stmt);
  }

  @Override
  public List<EffectSummary> getAllEffects() {
    final String _sql = "SELECT effectId, serverEffectCode, serverParentEffectCode, serverUserCode, name, author, description, tags, createdDate, modifiedDate, effectOrder FROM Effect ORDER BY effectOrder ASC, effectId ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // DBUtil.query with false and null runs the query directly, with no copy of the cursor and no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so the SELECT order does not have to match the constructor
      // order.
      final int _cursorIndexOfEffectId = CursorUtil.getColumnIndexOrThrow(_cursor, "effectId");
      final int _cursorIndexOfEffectCode = CursorUtil.getColumnIndexOrThrow(_cursor, "serverEffectCode");
      final int _cursorIndexOfParentEffectCode = CursorUtil.getColumnIndexOrThrow(_cursor, "serverParentEffectCode");
      final int _cursorIndexOfUserCode = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUserCode");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedDate");
      final int _cursorIndexOfEffectOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "effectOrder");
      // getCount sizes the list. An empty table gives an empty list rather than null.
      final List<EffectSummary> _result = new ArrayList<EffectSummary>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Nullable columns are checked with isNull so they come back as null. name, the two dates
        // and effectOrder are read as stored.
        _result.add(new EffectSummary(
            _cursor.getInt(_cursorIndexOfEffectId),
            _cursor.isNull(_cursorIndexOfEffectCode) ? null : _cursor.getString(_cursorIndexOfEffectCode),
            _cursor.isNull(_cursorIndexOfParentEffectCode) ? null : _cursor.getString(_cursorIndexOfParentEffectCode),
            _cursor.isNull(_cursorIndexOfUserCode) ? null : _cursor.getString(_cursorIndexOfUserCode),
            _cursor.getString(_cursorIndexOfName),
            _cursor.isNull(_cursorIndexOfUsername) ? null : _cursor.getString(_cursorIndexOfUsername),
            _cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription),
            _cursor.isNull(_cursorIndexOfTags) ? null : _cursor.getString(_cursorIndexOfTags),
            new Date(_cursor.getLong(_cursorIndexOfCreatedAt)),
            new Date(_cursor.getLong(_cursorIndexOfUpdatedAt)),
            _cursor.getInt(_cursorIndexOfEffectOrder)));
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released here, including when a column lookup
      // throws because a column is missing.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public EffectDetail getEffect(final int effectId) {
    final String _sql = "SELECT * FROM Effect WHERE effectId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, effectId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEffectId = CursorUtil.getColumnIndexOrThrow(_cursor, "effectId");
      final int _cursorIndexOfEffectCode = CursorUtil.getColumnIndexOrThrow(_cursor, "serverEffectCode");
      final int _cursorIndexOfParentEffectCode = CursorUtil.getColumnIndexOrThrow(_cursor, "serverParentEffectCode");
      final int _cursorIndexOfUserCode = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUserCode");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedDate");
      final int _cursorIndexOfEffectDataInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "effectDataInfoJson");
      final int _cursorIndexOfEffectArray = CursorUtil.getColumnIndexOrThrow(_cursor, "effectArrayJson");
      final int _cursorIndexOfEffectOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "effectOrder");
      // If no row has this effectId, the result is null; otherwise only the first row is read.
      if (!_cursor.moveToFirst()) {
        return null;
      }
      // Unlike getAllEffects, this result also carries both JSON columns as stored text.
      return new EffectDetail(
          _cursor.getInt(_cursorIndexOfEffectId),
          _cursor.isNull(_cursorIndexOfEffectCode) ? null : _cursor.getString(_cursorIndexOfEffectCode),
          _cursor.isNull(_cursorIndexOfParentEffectCode) ? null : _cursor.getString(_cursorIndexOfParentEffectCode),
          _cursor.isNull(_cursorIndexOfUserCode) ? null : _cursor.getString(_cursorIndexOfUserCode),
          _cursor.getString(_cursorIndexOfName),
          _cursor.isNull(_cursorIndexOfUsername) ? null : _cursor.getString(_cursorIndexOfUsername),
          _cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription),
          _cursor.isNull(_cursorIndexOfTags) ? null : _cursor.getString(_cursorIndexOfTags),
          new Date(_cursor.getLong(_cursorIndexOfCreatedAt)),
          new Date(_cursor.getLong(_cursorIndexOfUpdatedAt)),
          _cursor.getString(_cursorIndexOfEffectDataInfo),
          _cursor.getString(_cursorIndexOfEffectArray),
          _cursor.getInt(_cursorIndexOfEffectOrder));
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer getMaxEffectOrder() {
    // The 0 is the argument count; this query binds none.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT MAX(effectOrder) FROM Effect", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // MAX over an empty table gives one row holding NULL.
      if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
        return _cursor.getInt(0);
      }
      return null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Integer> getEffectIdsInOrder() {
    // Uses the same ORDER BY as getAllEffects, so the positions moveEffect works with are the
    // positions of the listed effects.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT effectId FROM Effect ORDER BY effectOrder ASC, effectId ASC", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // An empty table gives an empty list, and moveEffect then finds nothing to move.
      final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Only effectId is selected, so it is read from column 0.
        _result.add(_cursor.getInt(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads the one text column that the SQL selects for the row with effectId. It returns null both
   * for a missing row and for a NULL column, and the edits in CustomEffectDao stop in either case.
   */
  private String queryJsonColumn(final String _sql, final int effectId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, effectId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
        return _cursor.getString(0);
      }
      return null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getEffectArrayJson(final int effectId) {
    return queryJsonColumn("SELECT effectArrayJson FROM Effect WHERE effectId = ?", effectId);
  }

  @Override
  public String getEffectDataInfoJson(final int effectId) {
    return queryJsonColumn("SELECT effectDataInfoJson FROM Effect WHERE effectId = ?", effectId);
  }

  /* ---------- @Transaction methods ---------- */

  @Override
  public long insertEffect(final Effect effect) {
    // The body in CustomEffectDao runs between begin and end, so its MAX read and its insert
    // commit together.
    __db.beginTransaction();
    try {
      final long _result = super.insertEffect(effect);
      // Reached only when the body returns normally. An exception skips this line, and
      // endTransaction then rolls back every write the body made.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void moveEffect(final int effectId, final int newOrder) {
    __db.beginTransaction();
    try {
      // A moveEffect over ten effects makes ten setEffectOrder calls, each with a nested
      // transaction. They commit here together or not at all.
      super.moveEffect(effectId, newOrder);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateEffectDataInfo(final int effectId, final String key, final Object value) {
    __db.beginTransaction();
    try {
      // If the body returns early because the row or column is missing, an empty transaction is
      // still committed.
      super.updateEffectDataInfo(effectId, key, value);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Integer addComponent(final int effectId, final String componentJson) {
    // assertNotSuspendingTransaction is not called here; it runs inside the queries that the body
    // calls.
    __db.beginTransaction();
    try {
      // The index from the body passes through unchanged, and is null when the effect has no
      // array.
      final Integer _result = super.addComponent(effectId, componentJson);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateComponentData(final int effectId, final int componentIndex, final Map<String, ?> data) {
    __db.beginTransaction();
    try {
      // An out-of-range index returns from the body before any write, so nothing changes, but the
      // transaction still commits.
      super.updateComponentData(effectId, componentIndex, data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void moveComponentDown(final int effectId, final int componentIndex) {
    __db.beginTransaction();
    try {
      // swapComponents is private and has no transaction of its own, so this transaction covers
      // both its read and its write.
      super.moveComponentDown(effectId, componentIndex);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void moveComponentUp(final int effectId, final int componentIndex) {
    __db.beginTransaction();
    try {
      // Works like moveComponentDown, with the neighbour before the component instead of after it.
      super.moveComponentUp(effectId, componentIndex);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteComponent(final int effectId, final int componentIndex) {
    __db.beginTransaction();
    try {
      // A JSONException from parsing the stored array propagates out of this method and rolls the
      // transaction back.
      super.deleteComponent(effectId, componentIndex);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The DAO needs no type converters (CustomEffectDatabase_Impl.getRequiredTypeConverters).
   */
  public static List<Class<?>> getRequiredConverters() {
    // An immutable empty list, so no converter class is listed.
    return Collections.emptyList();
  }
}
