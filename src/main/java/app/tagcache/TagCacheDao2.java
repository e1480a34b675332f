package app.tagcache;

import android.database.Cursor;

import java.util.Collections;
import java.util.List;

import u0.a0_2;
import u0.h_2;
import u0.i_2;
import u0.u_2;
import u0.x_2;

import w0.b_2;
import y0.m_2;

/**
 * Bind indices below are 1-based and must match the position of their column in the SQL text.
 * Cursor reads are 0-based over the SELECT list. Moving a column name without its bind or read
 * shifts values into the wrong columns with no error.
 */
public final class TagCacheDao2 extends TagCacheDao {
   public final u_2 database;

   public final i_2<TagCacheForInsertion> insertAdapter;

   /**
    * Shared by the adapters and the query methods, so dates are written and read with the same
    * millisecond encoding.
    */
   public final DateConverter dateConverter = new DateConverter();

   public final h_2<TagCache> updateAdapter;

   public final a0_2 deleteAdapter;

   public TagCacheDao2(u_2 __db) {
      super();
      this.database = __db;
      this.insertAdapter = new i_2<TagCacheForInsertion>(__db) {
         @Override
         public String e() {
            // tagCacheId is absent from the column list, so its value comes from the table
            // definition. OR ABORT makes a constraint violation fail this statement and undo its
            // own changes rather than replace an existing row.
            return "INSERT OR ABORT INTO `TagCache` (`source`,`sourceIdentifier`,`path`,`fileId`,`fileName`,`fileSize`,`fileLastModifiedDate`,`cachedDate`,`name`,`artistName`,`albumName`,`albumArtistName`,`genreName`,`discNo`,`trackNo`,`duration`,`artworkThumbnail`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
         }

         @Override
         public void i(m_2 statement, TagCacheForInsertion entity) {
            // Each nullable getter is checked first so that e0 never receives null; the null case
            // goes to D0 instead.
            if (entity.getSource() == null) {
               statement.D0(1);
            } else {
               statement.e0(1, entity.getSource());
            }
            if (entity.getSourceIdentifier() == null) {
               statement.D0(2);
            } else {
               statement.e0(2, entity.getSourceIdentifier());
            }
            if (entity.getPath() == null) {
               statement.D0(3);
            } else {
               statement.e0(3, entity.getPath());
            }
            if (entity.getFileId() == null) {
               statement.D0(4);
            } else {
               statement.e0(4, entity.getFileId());
            }
            if (entity.getFileName() == null) {
               statement.D0(5);
            } else {
               statement.e0(5, entity.getFileName());
            }
            // fileSize is bound without a null check, so getFileSize must always yield a value;
            // the query methods read it back with getLong, also unchecked.
            statement.C1(6, entity.getFileSize());
            // Dates go through the converter first; a null Date becomes a null Long and takes the
            // D0 branch.
            final Long _tmp = TagCacheDao2.getDateConverter(TagCacheDao2.this).dateToTimestamp(entity.getFileLastModifiedDate());
            if (_tmp == null) {
               statement.D0(7);
            } else {
               statement.C1(7, _tmp);
            }
            final Long _tmp_1 = TagCacheDao2.getDateConverter(TagCacheDao2.this).dateToTimestamp(entity.getCachedDate());
            if (_tmp_1 == null) {
               statement.D0(8);
            } else {
               statement.C1(8, _tmp_1);
            }
            if (entity.getName() == null) {
               statement.D0(9);
            } else {
               statement.e0(9, entity.getName());
            }
            if (entity.getArtistName() == null) {
               statement.D0(10);
            } else {
               statement.e0(10, entity.getArtistName());
            }
            if (entity.getAlbumName() == null) {
               statement.D0(11);
            } else {
               statement.e0(11, entity.getAlbumName());
            }
            if (entity.getAlbumArtistName() == null) {
               statement.D0(12);
            } else {
               statement.e0(12, entity.getAlbumArtistName());
            }
            if (entity.getGenreName() == null) {
               statement.D0(13);
            } else {
               statement.e0(13, entity.getGenreName());
            }
            // discNo and trackNo go through e0 like the other text fields and are read back with
            // getString, not as numbers.
            if (entity.getDiscNo() == null) {
               statement.D0(14);
            } else {
               statement.e0(14, entity.getDiscNo());
            }
            if (entity.getTrackNo() == null) {
               statement.D0(15);
            } else {
               statement.e0(15, entity.getTrackNo());
            }
            // duration is read back with getDouble. artworkThumbnail is read back only by
            // getArtwork, never by the find methods.
            if (entity.getDuration() == null) {
               statement.D0(16);
            } else {
               statement.K0(16, entity.getDuration());
            }
            if (entity.getArtworkThumbnail() == null) {
               statement.D0(17);
            } else {
               statement.b2(17, entity.getArtworkThumbnail());
            }
         }
      };
      this.updateAdapter = new h_2<TagCache>(__db) {
         @Override
         public String e() {
            // The same tagCacheId fills the SET at index 1 and the WHERE at index 19, so the key
            // is rewritten to its own value. Every other index sits one higher than in the insert
            // adapter. An id with no matching row updates nothing and is not an SQL error.
            return "UPDATE OR ABORT `TagCache` SET `tagCacheId` = ?,`source` = ?,`sourceIdentifier` = ?,`path` = ?,`fileId` = ?,`fileName` = ?,`fileSize` = ?,`fileLastModifiedDate` = ?,`cachedDate` = ?,`name` = ?,`artistName` = ?,`albumName` = ?,`albumArtistName` = ?,`genreName` = ?,`discNo` = ?,`trackNo` = ?,`duration` = ?,`artworkThumbnail` = ? WHERE `tagCacheId` = ?";
         }

         @Override
         public void i(m_2 statement, TagCache entity) {
            statement.C1(1, entity.getTagCacheId());
            if (entity.getSource() == null) {
               statement.D0(2);
            } else {
               statement.e0(2, entity.getSource());
            }
            if (entity.getSourceIdentifier() == null) {
               statement.D0(3);
            } else {
               statement.e0(3, entity.getSourceIdentifier());
            }
            if (entity.getPath() == null) {
               statement.D0(4);
            } else {
               statement.e0(4, entity.getPath());
            }
            if (entity.getFileId() == null) {
               statement.D0(5);
            } else {
               statement.e0(5, entity.getFileId());
            }
            if (entity.getFileName() == null) {
               statement.D0(6);
            } else {
               statement.e0(6, entity.getFileName());
            }
            statement.C1(7, entity.getFileSize());
            final Long _tmp = TagCacheDao2.getDateConverter(TagCacheDao2.this).dateToTimestamp(entity.getFileLastModifiedDate());
            if (_tmp == null) {
               statement.D0(8);
            } else {
               statement.C1(8, _tmp);
            }
            final Long _tmp_1 = TagCacheDao2.getDateConverter(TagCacheDao2.this).dateToTimestamp(entity.getCachedDate());
            if (_tmp_1 == null) {
               statement.D0(9);
            } else {
               statement.C1(9, _tmp_1);
            }
            if (entity.getName() == null) {
               statement.D0(10);
            } else {
               statement.e0(10, entity.getName());
            }
            if (entity.getArtistName() == null) {
               statement.D0(11);
            } else {
               statement.e0(11, entity.getArtistName());
            }
            if (entity.getAlbumName() == null) {
               statement.D0(12);
            } else {
               statement.e0(12, entity.getAlbumName());
            }
            if (entity.getAlbumArtistName() == null) {
               statement.D0(13);
            } else {
               statement.e0(13, entity.getAlbumArtistName());
            }
            if (entity.getGenreName() == null) {
               statement.D0(14);
            } else {
               statement.e0(14, entity.getGenreName());
            }
            if (entity.getDiscNo() == null) {
               statement.D0(15);
            } else {
               statement.e0(15, entity.getDiscNo());
            }
            if (entity.getTrackNo() == null) {
               statement.D0(16);
            } else {
               statement.e0(16, entity.getTrackNo());
            }
            if (entity.getDuration() == null) {
               statement.D0(17);
            } else {
               statement.K0(17, entity.getDuration());
            }
            if (entity.getArtworkThumbnail() == null) {
               statement.D0(18);
            } else {
               statement.b2(18, entity.getArtworkThumbnail());
            }
            statement.C1(19, entity.getTagCacheId());
         }
      };
      this.deleteAdapter = new a0_2(__db) {
         @Override
         public String e() {
            // With no WHERE clause every row is removed. The lowercase tagCache names the same
            // table as `TagCache`, because SQLite identifiers are case-insensitive.
            final String _query = "DELETE FROM tagCache";
            return _query;
         }
      };
   }

   /**
    * Static accessor through which the anonymous adapters reach the converter of their enclosing
    * DAO.
    */
   public static DateConverter getDateConverter(TagCacheDao2 dao) {
      return dao.dateConverter;
   }

   @Override
   public void insert(final TagCacheForInsertion entity) {
      // d() runs before e() and outside the try. i() sits in finally, so it runs whether j returns
      // or throws; z() is reached only on a normal return.
      database.d();
      database.e();
      try {
         insertAdapter.j(entity);
         database.z();
      } finally {
         database.i();
      }
   }

   @Override
   public void update(final TagCache tagCache) {
      // Same bracket as insert: z() only after j returns normally, i() always.
      database.d();
      database.e();
      try {
         updateAdapter.j(tagCache);
         database.z();
      } finally {
         database.i();
      }
   }

   @Override
   public void deleteAll() {
      database.d();
      // The statement is taken before the try and handed back through h() in finally, after i(),
      // so it is returned even when s0() throws.
      final m_2 _stmt = deleteAdapter.b();
      database.e();
      try {
         _stmt.s0();
         database.z();
      } finally {
         database.i();
         deleteAdapter.h(_stmt);
      }
   }

   @Override
   public byte[] getArtwork(final int tagCacheId) {
      // Returns null both when no row has this id and when that row's artworkThumbnail is NULL;
      // callers cannot tell the two apart.
      final String _sql = "SELECT artworkThumbnail FROM tagCache WHERE tagCacheId = ? LIMIT 1";
      final x_2 _statement = x_2.c(_sql, 1);
      int _argIndex = 1;
      _statement.C1(_argIndex, tagCacheId);
      database.d();
      final Cursor _cursor = b_2.b(database, _statement, false, null);
      try {
        byte[] _result_ = null;
        final byte[] _tmp;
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
         // Closing the cursor and calling g() in finally covers exceptions from moveToFirst and
         // getBlob as well.
         _cursor.close();
         _statement.g();
      }
   }

   @Override
   public TagCacheForFileDiff findDiffByFileId(String source, String sourceIdentifier,
       final String fileId) {
      // Returns null when nothing matches. Without ORDER BY, LIMIT 1 yields whichever matching row
      // SQLite returns first when several share source, sourceIdentifier and fileId.
      final String _sql = "SELECT source, sourceIdentifier, path, fileId, fileSize, fileLastModifiedDate FROM tagCache WHERE source = ? AND sourceIdentifier = ? AND fileId = ? LIMIT 1";
      final x_2 _statement = x_2.c(_sql, 3);
      int _argIndex = 1;
      if (source == null) {
         _statement.D0(_argIndex);
      } else {
         _statement.e0(_argIndex, source);
      }
      _argIndex = 2;
      if (sourceIdentifier == null) {
         _statement.D0(_argIndex);
      } else {
         _statement.e0(_argIndex, sourceIdentifier);
      }
      _argIndex = 3;
      if (fileId == null) {
         _statement.D0(_argIndex);
      } else {
         _statement.e0(_argIndex, fileId);
      }
      database.d();
      final Cursor _cursor = b_2.b(database, _statement, false, null);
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
              _tmpFileLastModifiedDate = _cursor.getLong(5);
            }
            // A NULL column stays null through the converter instead of becoming the epoch.
            final java.util.Date _tmp_1 = dateConverter.timestampToDate(_tmpFileLastModifiedDate);
            _result_ = new TagCacheForFileDiff(_tmpSource,_tmpSourceIdentifier,_tmpPath,_tmpFileId,_tmpFileSize,_tmp_1);
         }
         return _result_;
      } finally {
         _cursor.close();
         _statement.g();
      }
   }

   @Override
   public TagCacheForFileDiff findDiffByPath(String source, String sourceIdentifier,
       final String path) {
      // Same shape as findDiffByFileId but keyed on path, with the same null result when nothing
      // matches.
      final String _sql = "SELECT source, sourceIdentifier, path, fileId, fileSize, fileLastModifiedDate FROM tagCache WHERE source = ? AND sourceIdentifier = ? AND path = ? LIMIT 1";
      final x_2 _statement = x_2.c(_sql, 3);
      int _argIndex = 1;
      if (source == null) {
         _statement.D0(_argIndex);
      } else {
         _statement.e0(_argIndex, source);
      }
      _argIndex = 2;
      if (sourceIdentifier == null) {
         _statement.D0(_argIndex);
      } else {
         _statement.e0(_argIndex, sourceIdentifier);
      }
      _argIndex = 3;
      if (path == null) {
         _statement.D0(_argIndex);
      } else {
         _statement.e0(_argIndex, path);
      }
      database.d();
      final Cursor _cursor = b_2.b(database, _statement, false, null);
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
         _statement.g();
      }
   }

   @Override
   public Integer findIdByFileId(String source, String sourceIdentifier, final String fileId) {
      // Returns null when no row matches. tagCacheId is read with getInt into an Integer.
      final String _sql = "SELECT tagCacheId FROM tagCache WHERE source = ? AND sourceIdentifier = ? AND fileId = ? LIMIT 1";
      final x_2 _statement = x_2.c(_sql, 3);
      int _argIndex = 1;
      if (source == null) {
         _statement.D0(_argIndex);
      } else {
         _statement.e0(_argIndex, source);
      }
      _argIndex = 2;
      if (sourceIdentifier == null) {
         _statement.D0(_argIndex);
      } else {
         _statement.e0(_argIndex, sourceIdentifier);
      }
      _argIndex = 3;
      if (fileId == null) {
         _statement.D0(_argIndex);
      } else {
         _statement.e0(_argIndex, fileId);
      }
      database.d();
      final Cursor _cursor = b_2.b(database, _statement, false, null);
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
         _statement.g();
      }
   }

   @Override
   public Integer findIdByPath(String source, String sourceIdentifier, final String path) {
      // Path-keyed counterpart of findIdByFileId, returning null when nothing matches.
      final String _sql = "SELECT tagCacheId FROM tagCache WHERE source = ? AND sourceIdentifier = ? AND path = ? LIMIT 1";
      final x_2 _statement = x_2.c(_sql, 3);
      int _argIndex = 1;
      if (source == null) {
         _statement.D0(_argIndex);
      } else {
         _statement.e0(_argIndex, source);
      }
      _argIndex = 2;
      if (sourceIdentifier == null) {
         _statement.D0(_argIndex);
      } else {
         _statement.e0(_argIndex, sourceIdentifier);
      }
      _argIndex = 3;
      if (path == null) {
         _statement.D0(_argIndex);
      } else {
         _statement.e0(_argIndex, path);
      }
      database.d();
      final Cursor _cursor = b_2.b(database, _statement, false, null);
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
         _statement.g();
      }
   }

   @Override
   public TagCache findByFileId(String source, String sourceIdentifier, final String fileId) {
      // artworkThumbnail is left out of the SELECT, so the last constructor argument below is
      // null; getArtwork supplies the bytes separately.
      final String _sql = "SELECT tagCacheId, source, sourceIdentifier, path, fileId, fileName, fileSize, fileLastModifiedDate, cachedDate, name, artistName, albumName, albumArtistName, genreName, discNo, trackNo, duration FROM tagCache WHERE source = ? AND sourceIdentifier = ? AND fileId = ? LIMIT 1";
      final x_2 _statement = x_2.c(_sql, 3);
      int _argIndex = 1;
      if (source == null) {
         _statement.D0(_argIndex);
      } else {
         _statement.e0(_argIndex, source);
      }
      _argIndex = 2;
      if (sourceIdentifier == null) {
         _statement.D0(_argIndex);
      } else {
         _statement.e0(_argIndex, sourceIdentifier);
      }
      _argIndex = 3;
      if (fileId == null) {
         _statement.D0(_argIndex);
      } else {
         _statement.e0(_argIndex, fileId);
      }
      database.d();
      final Cursor _cursor = b_2.b(database, _statement, false, null);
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
            // Boxed so a NULL duration stays null instead of becoming 0.0.
            final Double _tmpDuration;
            if (_cursor.isNull(16)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getDouble(16);
            }
            _result_ = new TagCache(_tmpTagCacheId,_tmpSource,_tmpSourceIdentifier,_tmpPath,_tmpFileId,_tmpFileName,_tmpFileSize,_tmp,_tmp_1,_tmpName,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,null);
         }
         return _result_;
      } finally {
         _cursor.close();
         _statement.g();
      }
   }

   @Override
   public TagCache findByPath(String source, String sourceIdentifier, final String path) {
      // Path-keyed counterpart of findByFileId, with the same omission of artworkThumbnail.
      final String _sql = "SELECT tagCacheId, source, sourceIdentifier, path, fileId, fileName, fileSize, fileLastModifiedDate, cachedDate, name, artistName, albumName, albumArtistName, genreName, discNo, trackNo, duration FROM tagCache WHERE source = ? AND sourceIdentifier = ? AND path = ? LIMIT 1";
      final x_2 _statement = x_2.c(_sql, 3);
      int _argIndex = 1;
      if (source == null) {
         _statement.D0(_argIndex);
      } else {
         _statement.e0(_argIndex, source);
      }
      _argIndex = 2;
      if (sourceIdentifier == null) {
         _statement.D0(_argIndex);
      } else {
         _statement.e0(_argIndex, sourceIdentifier);
      }
      _argIndex = 3;
      if (path == null) {
         _statement.D0(_argIndex);
      } else {
         _statement.e0(_argIndex, path);
      }
      database.d();
      final Cursor _cursor = b_2.b(database, _statement, false, null);
      try {
        TagCache _result_ = null;
         if (_cursor.moveToFirst()) {
            final int _tmpTagCacheId;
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
            _result_ = new TagCache(_tmpTagCacheId,_tmpSource,_tmpSourceIdentifier,_tmpPath,_tmpFileId,_tmpFileName,_tmpFileSize,_tmp,_tmp_1,_tmpName,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,null);
         }
         return _result_;
      } finally {
         _cursor.close();
         _statement.g();
      }
   }

   /**
    * Unlike the other writers, d() is not called here. Whatever super.save runs happens between
    * e() and i(), and z() is reached only if it returns normally.
    */
   @Override
   public void save(final TagCacheForInsertion entity) {
      database.e();
      try {
         super.save(entity);
         database.z();
      } finally {
         database.i();
      }
   }

   /**
    * Returns an empty list; the only converter used, DateConverter, is created by this class's own
    * field initializer.
    */
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }
}
