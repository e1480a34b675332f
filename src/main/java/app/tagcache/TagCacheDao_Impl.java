/*
 * Stores and looks up cached file and tag rows in the `TagCache` table through the androidx.room
 * library. The constructor builds three write helpers: an insert, an update keyed by tagCacheId,
 * and a delete of every row. The insert, update, deleteAll and save methods each run inside a
 * transaction that commits only when the work returns normally. Each read method builds a fresh
 * RoomSQLiteQuery, binds the lookup keys, reads at most one row and then closes the cursor and
 * releases the query. Lookups come in pairs keyed by (source, sourceIdentifier, fileId) or
 * (source, sourceIdentifier, path), and each returns null when no row matches. Dates are turned
 * into millisecond Longs and back by the single DateConverter that every reader and writer uses.
 */
package app.tagcache;

import android.database.Cursor;

import java.util.Collections;
import java.util.List;

import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Bind indices below are 1-based and must match the position of their column in the SQL text.
 * Cursor reads are 0-based over the SELECT list. Moving a column name without its bind or read
 * shifts values into the wrong columns with no error.
 */
public final class TagCacheDao_Impl extends TagCacheDao {
   /**
    * The database every helper and query runs against. It also supplies the beginTransaction,
    * setTransactionSuccessful and endTransaction calls that bracket each write.
    */
   public final RoomDatabase database;

   /**
    * Built once in the constructor and reused by insert. Its bind method writes 17 values whose
    * indices follow the column list in its createQuery text.
    */
   public final EntityInsertionAdapter<TagCacheForInsertion> insertAdapter;

   /**
    * Shared by the adapters and the query methods, so dates are written and read with the same
    * millisecond encoding.
    */
   public final DateConverter dateConverter = new DateConverter();

   /**
    * Matches a row by tagCacheId and overwrites every column of it. Used only by update.
    */
   public final EntityDeletionOrUpdateAdapter<TagCache> updateAdapter;

   /**
    * Holds the statement that deletes every row. deleteAll must pair each acquire with a release
    * so the shared statement can be handed out again.
    */
   public final SharedSQLiteStatement deleteAdapter;

   /**
    * Field initializers run after super() and before this body, so dateConverter is already set
    * when the anonymous adapters are created. Their bind methods reach it through
    * getDateConverter.
    */
   public TagCacheDao_Impl(RoomDatabase __db) {
      super();
      this.database = __db;
      // Columns 1 to 17 of the insert map in order from source to artworkThumbnail. For example,
      // fileName is the fifth name in the list, so it binds at index 5.
      this.insertAdapter = new EntityInsertionAdapter<TagCacheForInsertion>(__db) {
         @Override
         public String createQuery() {
            // tagCacheId is absent from the column list, so its value comes from the table
            // definition. OR ABORT makes a constraint violation fail this statement and undo its
            // own changes rather than replace an existing row.
            return "INSERT OR ABORT INTO `TagCache` (`source`,`sourceIdentifier`,`path`,`fileId`,`fileName`,`fileSize`,`fileLastModifiedDate`,`cachedDate`,`name`,`artistName`,`albumName`,`albumArtistName`,`genreName`,`discNo`,`trackNo`,`duration`,`artworkThumbnail`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, TagCacheForInsertion entity) {
            // Each nullable getter is checked first so that bindString never receives null; the null case
            // goes to bindNull instead.
            if (entity.getSource() == null) {
               // Index 1 is source, the first name in the column list. Each later field takes the
               // next index, up to 17.
               statement.bindNull(1);
            } else {
               statement.bindString(1, entity.getSource());
            }
            if (entity.getSourceIdentifier() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.getSourceIdentifier());
            }
            if (entity.getPath() == null) {
               statement.bindNull(3);
            } else {
               statement.bindString(3, entity.getPath());
            }
            if (entity.getFileId() == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, entity.getFileId());
            }
            if (entity.getFileName() == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, entity.getFileName());
            }
            // fileSize is bound without a null check, so getFileSize must always yield a value;
            // the query methods read it back with getLong, also unchecked.
            statement.bindLong(6, entity.getFileSize());
            // Dates go through the converter first; a null Date becomes a null Long and takes the
            // bindNull branch.
            final Long _tmp = TagCacheDao_Impl.getDateConverter(TagCacheDao_Impl.this).dateToTimestamp(entity.getFileLastModifiedDate());
            if (_tmp == null) {
               statement.bindNull(7);
            } else {
               // _tmp is unboxed here, and this branch is reached only when it is non-null.
               statement.bindLong(7, _tmp);
            }
            // cachedDate follows the same converter path into index 8, directly after
            // fileLastModifiedDate.
            final Long _tmp_1 = TagCacheDao_Impl.getDateConverter(TagCacheDao_Impl.this).dateToTimestamp(entity.getCachedDate());
            if (_tmp_1 == null) {
               statement.bindNull(8);
            } else {
               statement.bindLong(8, _tmp_1);
            }
            if (entity.getName() == null) {
               statement.bindNull(9);
            } else {
               statement.bindString(9, entity.getName());
            }
            if (entity.getArtistName() == null) {
               statement.bindNull(10);
            } else {
               statement.bindString(10, entity.getArtistName());
            }
            if (entity.getAlbumName() == null) {
               statement.bindNull(11);
            } else {
               statement.bindString(11, entity.getAlbumName());
            }
            if (entity.getAlbumArtistName() == null) {
               statement.bindNull(12);
            } else {
               statement.bindString(12, entity.getAlbumArtistName());
            }
            if (entity.getGenreName() == null) {
               statement.bindNull(13);
            } else {
               statement.bindString(13, entity.getGenreName());
            }
            // discNo and trackNo go through bindString like the other text fields and are read back with
            // getString, not as numbers.
            if (entity.getDiscNo() == null) {
               statement.bindNull(14);
            } else {
               statement.bindString(14, entity.getDiscNo());
            }
            if (entity.getTrackNo() == null) {
               statement.bindNull(15);
            } else {
               statement.bindString(15, entity.getTrackNo());
            }
            // duration is read back with getDouble. artworkThumbnail is read back only by
            // getArtwork, never by the find methods.
            if (entity.getDuration() == null) {
               // getDuration returns a boxed value. The null check keeps the unboxing for
               // bindDouble from throwing NullPointerException.
               statement.bindNull(16);
            } else {
               statement.bindDouble(16, entity.getDuration());
            }
            if (entity.getArtworkThumbnail() == null) {
               statement.bindNull(17);
            } else {
               // The byte array is stored as a BLOB. getArtwork reads it back with getBlob.
               statement.bindBlob(17, entity.getArtworkThumbnail());
            }
         }
      };
      // handle binds one entity, runs the UPDATE and returns the number of rows it changed. update
      // discards that count.
      this.updateAdapter = new EntityDeletionOrUpdateAdapter<TagCache>(__db) {
         @Override
         public String createQuery() {
            // The same tagCacheId fills the SET at index 1 and the WHERE at index 19, so the key
            // is rewritten to its own value. Every other index sits one higher than in the insert
            // adapter. An id with no matching row updates nothing and is not an SQL error.
            return "UPDATE OR ABORT `TagCache` SET `tagCacheId` = ?,`source` = ?,`sourceIdentifier` = ?,`path` = ?,`fileId` = ?,`fileName` = ?,`fileSize` = ?,`fileLastModifiedDate` = ?,`cachedDate` = ?,`name` = ?,`artistName` = ?,`albumName` = ?,`albumArtistName` = ?,`genreName` = ?,`discNo` = ?,`trackNo` = ?,`duration` = ?,`artworkThumbnail` = ? WHERE `tagCacheId` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, TagCache entity) {
            // Suppose tagCacheId is 42. Then 42 is bound here and again at index 19, so the row
            // with id 42 is found and keeps id 42.
            statement.bindLong(1, entity.getTagCacheId());
            if (entity.getSource() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.getSource());
            }
            if (entity.getSourceIdentifier() == null) {
               statement.bindNull(3);
            } else {
               statement.bindString(3, entity.getSourceIdentifier());
            }
            if (entity.getPath() == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, entity.getPath());
            }
            if (entity.getFileId() == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, entity.getFileId());
            }
            if (entity.getFileName() == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, entity.getFileName());
            }
            // fileSize sits at index 7 here but at 6 in the insert, because tagCacheId occupies
            // index 1.
            statement.bindLong(7, entity.getFileSize());
            final Long _tmp = TagCacheDao_Impl.getDateConverter(TagCacheDao_Impl.this).dateToTimestamp(entity.getFileLastModifiedDate());
            if (_tmp == null) {
               statement.bindNull(8);
            } else {
               statement.bindLong(8, _tmp);
            }
            final Long _tmp_1 = TagCacheDao_Impl.getDateConverter(TagCacheDao_Impl.this).dateToTimestamp(entity.getCachedDate());
            if (_tmp_1 == null) {
               statement.bindNull(9);
            } else {
               statement.bindLong(9, _tmp_1);
            }
            if (entity.getName() == null) {
               statement.bindNull(10);
            } else {
               statement.bindString(10, entity.getName());
            }
            if (entity.getArtistName() == null) {
               statement.bindNull(11);
            } else {
               statement.bindString(11, entity.getArtistName());
            }
            if (entity.getAlbumName() == null) {
               statement.bindNull(12);
            } else {
               statement.bindString(12, entity.getAlbumName());
            }
            if (entity.getAlbumArtistName() == null) {
               statement.bindNull(13);
            } else {
               statement.bindString(13, entity.getAlbumArtistName());
            }
            if (entity.getGenreName() == null) {
               statement.bindNull(14);
            } else {
               statement.bindString(14, entity.getGenreName());
            }
            if (entity.getDiscNo() == null) {
               statement.bindNull(15);
            } else {
               statement.bindString(15, entity.getDiscNo());
            }
            if (entity.getTrackNo() == null) {
               statement.bindNull(16);
            } else {
               statement.bindString(16, entity.getTrackNo());
            }
            if (entity.getDuration() == null) {
               statement.bindNull(17);
            } else {
               statement.bindDouble(17, entity.getDuration());
            }
            if (entity.getArtworkThumbnail() == null) {
               statement.bindNull(18);
            } else {
               statement.bindBlob(18, entity.getArtworkThumbnail());
            }
            // This must bind the same value as index 1. If they differed, the matched row would be
            // moved to a different key.
            statement.bindLong(19, entity.getTagCacheId());
         }
      };
      // The statement takes no arguments, so deleteAll binds nothing between acquire and
      // executeUpdateDelete.
      this.deleteAdapter = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // With no WHERE clause every row is removed. The lowercase tagCache names the same
            // table as `TagCache`, because SQLite identifiers are case-insensitive.
            return "DELETE FROM tagCache";
         }
      };
   }

   /**
    * Static accessor through which the anonymous adapters reach the converter of their enclosing
    * DAO.
    */
   public static DateConverter getDateConverter(TagCacheDao_Impl dao) {
      return dao.dateConverter;
   }

   /**
    * Adds one row. If the insert hits a constraint it throws, and endTransaction then runs without
    * the success mark, so the transaction's changes are rolled back.
    */
   @Override
   public void insert(final TagCacheForInsertion entity) {
      // assertNotSuspendingTransaction() runs before beginTransaction() and outside the try. endTransaction() sits in finally, so it runs whether insert returns
      // or throws; setTransactionSuccessful() is reached only on a normal return.
      database.assertNotSuspendingTransaction();
      database.beginTransaction();
      try {
         // This insert variant returns nothing, so callers do not learn the new tagCacheId. They
         // can read it afterwards with findIdByFileId or findIdByPath.
         insertAdapter.insert(entity);
         database.setTransactionSuccessful();
      } finally {
         database.endTransaction();
      }
   }

   /**
    * Every column is overwritten, artworkThumbnail included. An entity loaded by findByFileId or
    * findByPath carries null there, so writing it back unchanged stores NULL in that column.
    */
   @Override
   public void update(final TagCache tagCache) {
      // Same bracket as insert: setTransactionSuccessful() only after handle returns normally, endTransaction() always.
      database.assertNotSuspendingTransaction();
      database.beginTransaction();
      try {
         // A tagCacheId with no row changes nothing. The transaction still commits, and no error
         // reaches the caller.
         updateAdapter.handle(tagCache);
         database.setTransactionSuccessful();
      } finally {
         database.endTransaction();
      }
   }

   /**
    * Empties the whole table in one transaction. It takes no filter arguments.
    */
   @Override
   public void deleteAll() {
      database.assertNotSuspendingTransaction();
      // The statement is taken before the try and handed back through release() in finally, after endTransaction(),
      // so it is returned even when executeUpdateDelete() throws.
      final SupportSQLiteStatement _stmt = deleteAdapter.acquire();
      database.beginTransaction();
      try {
         // Returns the number of deleted rows, which is ignored. An empty table gives 0 and is not
         // an error.
         _stmt.executeUpdateDelete();
         database.setTransactionSuccessful();
      } finally {
         database.endTransaction();
         deleteAdapter.release(_stmt);
      }
   }

   /**
    * The int id is bound with bindLong and widens without loss.
    */
   @Override
   public byte[] getArtwork(final int tagCacheId) {
      // Returns null both when no row has this id and when that row's artworkThumbnail is NULL;
      // callers cannot tell the two apart.
      final String _sql = "SELECT artworkThumbnail FROM tagCache WHERE tagCacheId = ? LIMIT 1";
      // The argument count 1 must equal the number of ? placeholders in _sql. Each lookup below
      // passes 3 for its three keys.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      int _argIndex = 1;
      _statement.bindLong(_argIndex, tagCacheId);
      database.assertNotSuspendingTransaction();
      // Runs the bound query and returns a cursor. The finally block below must close the cursor.
      final Cursor _cursor = DBUtil.query(database, _statement, false, null);
      try {
        byte[] _result_ = null;
        final byte[] _tmp;
         // moveToFirst returns false on an empty result, which leaves _result_ null.
         if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getBlob(0);
            }
            _result_ = _tmp;
         }
         return _result_;
      } finally {
         // Closing the cursor and calling release() in finally covers exceptions from moveToFirst and
         // getBlob as well.
         _cursor.close();
         // Returns the query object to Room's shared pool. It must not be used after this call.
         _statement.release();
      }
   }

   /**
    * Reads only the six columns that TagCacheForFileDiff holds. This skips the tag fields and the
    * artwork blob.
    */
   @Override
   public TagCacheForFileDiff findDiffByFileId(String source, String sourceIdentifier,
       final String fileId) {
      // Returns null when nothing matches. Without ORDER BY, LIMIT 1 yields whichever matching row
      // SQLite returns first when several share source, sourceIdentifier and fileId.
      final String _sql = "SELECT source, sourceIdentifier, path, fileId, fileSize, fileLastModifiedDate FROM tagCache WHERE source = ? AND sourceIdentifier = ? AND fileId = ? LIMIT 1";
      // The three ? placeholders bind in order: source, sourceIdentifier, fileId.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
      int _argIndex = 1;
      // A null key binds SQL NULL. Because `source = NULL` is never true in SQL, any null argument
      // matches no row and the method returns null.
      if (source == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, source);
      }
      _argIndex = 2;
      if (sourceIdentifier == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, sourceIdentifier);
      }
      _argIndex = 3;
      if (fileId == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, fileId);
      }
      database.assertNotSuspendingTransaction();
      // A lookup bound to keys that identify no row still gives a valid, empty cursor rather than
      // an error.
      final Cursor _cursor = DBUtil.query(database, _statement, false, null);
      try {
        TagCacheForFileDiff _result_ = null;
         if (_cursor.moveToFirst()) {
            final String _tmpSource;
            if (_cursor.isNull(0)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(0);
            }
            final String _tmpSourceIdentifier;
            if (_cursor.isNull(1)) {
              _tmpSourceIdentifier = null;
            } else {
              _tmpSourceIdentifier = _cursor.getString(1);
            }
            final String _tmpPath;
            if (_cursor.isNull(2)) {
              _tmpPath = null;
            } else {
              _tmpPath = _cursor.getString(2);
            }
            final String _tmpFileId;
            if (_cursor.isNull(3)) {
              _tmpFileId = null;
            } else {
              _tmpFileId = _cursor.getString(3);
            }
            final long _tmpFileSize;
            // Read without an isNull check because the field is a primitive long.
            _tmpFileSize = _cursor.getLong(4);
            final Long _tmpFileLastModifiedDate;
            if (_cursor.isNull(5)) {
              _tmpFileLastModifiedDate = null;
            } else {
              // The raw column value is milliseconds, which timestampToDate turns into a Date
              // below.
              _tmpFileLastModifiedDate = _cursor.getLong(5);
            }
            // A NULL column stays null through the converter instead of becoming the epoch.
            final java.util.Date _tmp_1 = dateConverter.timestampToDate(_tmpFileLastModifiedDate);
            // The arguments follow the SELECT order, with the converted Date in place of the raw
            // Long.
            _result_ = new TagCacheForFileDiff(_tmpSource,_tmpSourceIdentifier,_tmpPath,_tmpFileId,_tmpFileSize,_tmp_1);
         }
         return _result_;
      } finally {
         _cursor.close();
         _statement.release();
      }
   }

   @Override
   public TagCacheForFileDiff findDiffByPath(String source, String sourceIdentifier,
       final String path) {
      // Same shape as findDiffByFileId but keyed on path, with the same null result when nothing
      // matches.
      final String _sql = "SELECT source, sourceIdentifier, path, fileId, fileSize, fileLastModifiedDate FROM tagCache WHERE source = ? AND sourceIdentifier = ? AND path = ? LIMIT 1";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
      int _argIndex = 1;
      if (source == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, source);
      }
      _argIndex = 2;
      if (sourceIdentifier == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, sourceIdentifier);
      }
      _argIndex = 3;
      // As with the other keys, a null path binds NULL and can never match.
      if (path == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, path);
      }
      database.assertNotSuspendingTransaction();
      final Cursor _cursor = DBUtil.query(database, _statement, false, null);
      try {
        TagCacheForFileDiff _result_ = null;
         if (_cursor.moveToFirst()) {
            final String _tmpSource;
            if (_cursor.isNull(0)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(0);
            }
            final String _tmpSourceIdentifier;
            if (_cursor.isNull(1)) {
              _tmpSourceIdentifier = null;
            } else {
              _tmpSourceIdentifier = _cursor.getString(1);
            }
            final String _tmpPath;
            if (_cursor.isNull(2)) {
              _tmpPath = null;
            } else {
              _tmpPath = _cursor.getString(2);
            }
            final String _tmpFileId;
            if (_cursor.isNull(3)) {
              _tmpFileId = null;
            } else {
              _tmpFileId = _cursor.getString(3);
            }
            final long _tmpFileSize;
            // Index 4 is fileSize, in the same position as in findDiffByFileId. The two methods
            // share one column order.
            _tmpFileSize = _cursor.getLong(4);
            final Long _tmpFileLastModifiedDate;
            if (_cursor.isNull(5)) {
              _tmpFileLastModifiedDate = null;
            } else {
              _tmpFileLastModifiedDate = _cursor.getLong(5);
            }
            final java.util.Date _tmp_1 = dateConverter.timestampToDate(_tmpFileLastModifiedDate);
            _result_ = new TagCacheForFileDiff(_tmpSource,_tmpSourceIdentifier,_tmpPath,_tmpFileId,_tmpFileSize,_tmp_1);
         }
         return _result_;
      } finally {
         _cursor.close();
         _statement.release();
      }
   }

   @Override
   public Integer findIdByFileId(String source, String sourceIdentifier, final String fileId) {
      // Returns null when no row matches. tagCacheId is read with getInt into an Integer.
      final String _sql = "SELECT tagCacheId FROM tagCache WHERE source = ? AND sourceIdentifier = ? AND fileId = ? LIMIT 1";
      // This query selects only tagCacheId. It checks whether a row exists without reading its
      // contents.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
      int _argIndex = 1;
      if (source == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, source);
      }
      _argIndex = 2;
      if (sourceIdentifier == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, sourceIdentifier);
      }
      _argIndex = 3;
      if (fileId == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, fileId);
      }
      // Binding is done by this point. The assertion runs just before the query executes, as in
      // every other read.
      database.assertNotSuspendingTransaction();
      final Cursor _cursor = DBUtil.query(database, _statement, false, null);
      try {
        Integer _result_ = null;
         if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              // getInt reads the key as a 32-bit value, which matches the int id that findByFileId
              // and findByPath read.
              _tmp = _cursor.getInt(0);
            }
            _result_ = _tmp;
         }
         return _result_;
      } finally {
         _cursor.close();
         _statement.release();
      }
   }

   /**
    * Bound in the same order as findIdByFileId: source, sourceIdentifier, then path.
    */
   @Override
   public Integer findIdByPath(String source, String sourceIdentifier, final String path) {
      // Path-keyed counterpart of findIdByFileId, returning null when nothing matches.
      final String _sql = "SELECT tagCacheId FROM tagCache WHERE source = ? AND sourceIdentifier = ? AND path = ? LIMIT 1";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
      int _argIndex = 1;
      if (source == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, source);
      }
      _argIndex = 2;
      if (sourceIdentifier == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, sourceIdentifier);
      }
      _argIndex = 3;
      if (path == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, path);
      }
      database.assertNotSuspendingTransaction();
      final Cursor _cursor = DBUtil.query(database, _statement, false, null);
      try {
        Integer _result_ = null;
         if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result_ = _tmp;
         }
         return _result_;
      } finally {
         _cursor.close();
         _statement.release();
      }
   }

   @Override
   public TagCache findByFileId(String source, String sourceIdentifier, final String fileId) {
      // artworkThumbnail is left out of the SELECT, so the last constructor argument below is
      // null; getArtwork supplies the bytes separately.
      final String _sql = "SELECT tagCacheId, source, sourceIdentifier, path, fileId, fileName, fileSize, fileLastModifiedDate, cachedDate, name, artistName, albumName, albumArtistName, genreName, discNo, trackNo, duration FROM tagCache WHERE source = ? AND sourceIdentifier = ? AND fileId = ? LIMIT 1";
      // This SELECT lists 17 columns, so the cursor reads below run from index 0 (tagCacheId) to
      // 16 (duration).
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
      int _argIndex = 1;
      if (source == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, source);
      }
      _argIndex = 2;
      if (sourceIdentifier == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, sourceIdentifier);
      }
      _argIndex = 3;
      if (fileId == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, fileId);
      }
      database.assertNotSuspendingTransaction();
      final Cursor _cursor = DBUtil.query(database, _statement, false, null);
      try {
        TagCache _result_ = null;
         if (_cursor.moveToFirst()) {
            final int _tmpTagCacheId;
            // Read without an isNull check because the field is a primitive int.
            _tmpTagCacheId = _cursor.getInt(0);
            final String _tmpSource;
            if (_cursor.isNull(1)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(1);
            }
            final String _tmpSourceIdentifier;
            if (_cursor.isNull(2)) {
              _tmpSourceIdentifier = null;
            } else {
              _tmpSourceIdentifier = _cursor.getString(2);
            }
            final String _tmpPath;
            if (_cursor.isNull(3)) {
              _tmpPath = null;
            } else {
              _tmpPath = _cursor.getString(3);
            }
            final String _tmpFileId;
            if (_cursor.isNull(4)) {
              _tmpFileId = null;
            } else {
              _tmpFileId = _cursor.getString(4);
            }
            final String _tmpFileName;
            if (_cursor.isNull(5)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(5);
            }
            final long _tmpFileSize;
            _tmpFileSize = _cursor.getLong(6);
            final Long _tmpFileLastModifiedDate;
            if (_cursor.isNull(7)) {
              _tmpFileLastModifiedDate = null;
            } else {
              _tmpFileLastModifiedDate = _cursor.getLong(7);
            }
            final java.util.Date _tmp;
            // A null timestamp gives a null Date. A stored value of 0 gives the epoch instead.
            _tmp = dateConverter.timestampToDate(_tmpFileLastModifiedDate);
            final Long _tmpCachedDate;
            if (_cursor.isNull(8)) {
              _tmpCachedDate = null;
            } else {
              _tmpCachedDate = _cursor.getLong(8);
            }
            final java.util.Date _tmp_1;
            // cachedDate at index 8 goes through the same conversion as fileLastModifiedDate at
            // index 7.
            _tmp_1 = dateConverter.timestampToDate(_tmpCachedDate);
            final String _tmpName;
            if (_cursor.isNull(9)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(9);
            }
            final String _tmpArtistName;
            if (_cursor.isNull(10)) {
              _tmpArtistName = null;
            } else {
              _tmpArtistName = _cursor.getString(10);
            }
            final String _tmpAlbumName;
            if (_cursor.isNull(11)) {
              _tmpAlbumName = null;
            } else {
              _tmpAlbumName = _cursor.getString(11);
            }
            final String _tmpAlbumArtistName;
            if (_cursor.isNull(12)) {
              _tmpAlbumArtistName = null;
            } else {
              _tmpAlbumArtistName = _cursor.getString(12);
            }
            final String _tmpGenreName;
            if (_cursor.isNull(13)) {
              _tmpGenreName = null;
            } else {
              _tmpGenreName = _cursor.getString(13);
            }
            final String _tmpDiscNo;
            if (_cursor.isNull(14)) {
              _tmpDiscNo = null;
            } else {
              _tmpDiscNo = _cursor.getString(14);
            }
            final String _tmpTrackNo;
            if (_cursor.isNull(15)) {
              _tmpTrackNo = null;
            } else {
              _tmpTrackNo = _cursor.getString(15);
            }
            // Boxed so a NULL duration stays null instead of becoming 0.0.
            final Double _tmpDuration;
            if (_cursor.isNull(16)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getDouble(16);
            }
            // These 18 arguments follow the SELECT order after date conversion. The 18th,
            // artworkThumbnail, is always null here.
            _result_ = new TagCache(_tmpTagCacheId,_tmpSource,_tmpSourceIdentifier,_tmpPath,_tmpFileId,_tmpFileName,_tmpFileSize,_tmp,_tmp_1,_tmpName,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,null);
         }
         return _result_;
      } finally {
         _cursor.close();
         _statement.release();
      }
   }

   @Override
   public TagCache findByPath(String source, String sourceIdentifier, final String path) {
      // Path-keyed counterpart of findByFileId, with the same omission of artworkThumbnail.
      final String _sql = "SELECT tagCacheId, source, sourceIdentifier, path, fileId, fileName, fileSize, fileLastModifiedDate, cachedDate, name, artistName, albumName, albumArtistName, genreName, discNo, trackNo, duration FROM tagCache WHERE source = ? AND sourceIdentifier = ? AND path = ? LIMIT 1";
      // Reuses findByFileId's SELECT list, so the cursor indices below are identical. Only the
      // last WHERE key differs.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
      int _argIndex = 1;
      if (source == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, source);
      }
      _argIndex = 2;
      if (sourceIdentifier == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, sourceIdentifier);
      }
      _argIndex = 3;
      if (path == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, path);
      }
      database.assertNotSuspendingTransaction();
      final Cursor _cursor = DBUtil.query(database, _statement, false, null);
      try {
        TagCache _result_ = null;
         if (_cursor.moveToFirst()) {
            final int _tmpTagCacheId;
            // Index 0 is tagCacheId, read with getInt just as in findByFileId.
            _tmpTagCacheId = _cursor.getInt(0);
            final String _tmpSource;
            if (_cursor.isNull(1)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(1);
            }
            final String _tmpSourceIdentifier;
            if (_cursor.isNull(2)) {
              _tmpSourceIdentifier = null;
            } else {
              _tmpSourceIdentifier = _cursor.getString(2);
            }
            final String _tmpPath;
            if (_cursor.isNull(3)) {
              _tmpPath = null;
            } else {
              _tmpPath = _cursor.getString(3);
            }
            final String _tmpFileId;
            if (_cursor.isNull(4)) {
              _tmpFileId = null;
            } else {
              _tmpFileId = _cursor.getString(4);
            }
            final String _tmpFileName;
            if (_cursor.isNull(5)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(5);
            }
            final long _tmpFileSize;
            _tmpFileSize = _cursor.getLong(6);
            final Long _tmpFileLastModifiedDate;
            if (_cursor.isNull(7)) {
              _tmpFileLastModifiedDate = null;
            } else {
              _tmpFileLastModifiedDate = _cursor.getLong(7);
            }
            final java.util.Date _tmp;
            _tmp = dateConverter.timestampToDate(_tmpFileLastModifiedDate);
            final Long _tmpCachedDate;
            if (_cursor.isNull(8)) {
              _tmpCachedDate = null;
            } else {
              _tmpCachedDate = _cursor.getLong(8);
            }
            final java.util.Date _tmp_1;
            _tmp_1 = dateConverter.timestampToDate(_tmpCachedDate);
            final String _tmpName;
            if (_cursor.isNull(9)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(9);
            }
            final String _tmpArtistName;
            if (_cursor.isNull(10)) {
              _tmpArtistName = null;
            } else {
              _tmpArtistName = _cursor.getString(10);
            }
            final String _tmpAlbumName;
            if (_cursor.isNull(11)) {
              _tmpAlbumName = null;
            } else {
              _tmpAlbumName = _cursor.getString(11);
            }
            final String _tmpAlbumArtistName;
            if (_cursor.isNull(12)) {
              _tmpAlbumArtistName = null;
            } else {
              _tmpAlbumArtistName = _cursor.getString(12);
            }
            final String _tmpGenreName;
            if (_cursor.isNull(13)) {
              _tmpGenreName = null;
            } else {
              _tmpGenreName = _cursor.getString(13);
            }
            final String _tmpDiscNo;
            if (_cursor.isNull(14)) {
              _tmpDiscNo = null;
            } else {
              _tmpDiscNo = _cursor.getString(14);
            }
            final String _tmpTrackNo;
            if (_cursor.isNull(15)) {
              _tmpTrackNo = null;
            } else {
              _tmpTrackNo = _cursor.getString(15);
            }
            final Double _tmpDuration;
            if (_cursor.isNull(16)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getDouble(16);
            }
            // As in findByFileId, the last argument is null because artworkThumbnail is not
            // selected.
            _result_ = new TagCache(_tmpTagCacheId,_tmpSource,_tmpSourceIdentifier,_tmpPath,_tmpFileId,_tmpFileName,_tmpFileSize,_tmp,_tmp_1,_tmpName,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,null);
         }
         return _result_;
      } finally {
         _cursor.close();
         _statement.release();
      }
   }

   /**
    * Unlike the other writers, assertNotSuspendingTransaction() is not called here. Whatever super.save runs happens between
    * beginTransaction() and endTransaction(), and setTransactionSuccessful() is reached only if it returns normally.
    */
   @Override
   public void save(final TagCacheForInsertion entity) {
      // The transaction opens before super.save runs. If it throws, endTransaction runs without
      // the success mark and everything done inside this transaction is rolled back.
      database.beginTransaction();
      try {
         super.save(entity);
         database.setTransactionSuccessful();
      } finally {
         database.endTransaction();
      }
   }

   /**
    * Returns an empty list; the only converter used, DateConverter, is created by this class's own
    * field initializer.
    */
   public static List<Class<?>> getRequiredConverters() {
      // Collections.emptyList returns an immutable list, so callers cannot add to it.
      return Collections.emptyList();
   }
}
