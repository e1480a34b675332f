/*
 * Answers the song library's queries and writes with fixed SQL over one RoomDatabase handle. Every
 * read follows one pattern: acquire a pooled RoomSQLiteQuery, bind any arguments by position,
 * assert, run it through DBUtil.query, and map each cursor row into Album, Artist, Genre, Song,
 * SongBasicInfo or SongBasicInfoAndArtworkThumbnail, closing the cursor and releasing the query in
 * finally. Song reads come in two shapes. SELECT * forms find columns by name and carry the
 * thumbnail; fourteen-column forms read by fixed position and pass a null thumbnail. Writes go
 * through the constructor's adapters or a per-call statement, each between beginTransaction and
 * endTransaction.
 */
package app.library;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements MusicLibraryDao against the Song table. SQLite matches table and column names without
 * regard to case, so `Song` in the adapters and `song` in the queries name the same table. Every
 * list query returns an empty list, never null, when no row matches. Every single-row lookup
 * returns null when no row matches.
 */
public final class MusicLibraryDao_Impl extends MusicLibraryDao {
  /**
   * Every adapter, shared statement and query below runs through this one handle, so they all act
   * on the same database.
   */
  public final RoomDatabase __db;

  /**
   * Built once in the constructor and used by insertSong. Each call binds one Song into the
   * statement made from this adapter's createQuery text and runs it.
   */
  public final EntityInsertionAdapter<Song> __insertionAdapterOfSong;

  /**
   * Runs the sixteen-placeholder UPDATE for updateSong. Its handle method binds one Song, executes
   * the statement and returns how many rows changed.
   */
  public final EntityDeletionOrUpdateAdapter<Song> __updateAdapterOfSong;

  /**
   * A SharedSQLiteStatement compiles its SQL once, hands the compiled statement out through
   * acquire and takes it back through release. The delete-by-id text is therefore not rebuilt on
   * each use, unlike the IN list in deleteSongs, whose length varies with its input.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteSongById;

  /**
   * The three helpers are built once here, each bound to the same handle and holding its own SQL
   * text, and are reused on every call.
   */
  public MusicLibraryDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Insert helper for Song. The bind method fills the fifteen placeholders of the SQL
    // returned by createQuery() in the exact order of its column list. A column added, removed or moved in
    // one place must be changed in the other.
    this.__insertionAdapterOfSong = new EntityInsertionAdapter<Song>(__db) {
      // Returns the insert SQL. With OR ABORT, a constraint violation ends the statement with an
      // error; the row is neither skipped nor replaced.
      @Override
      public String createQuery() {
        // The fifteen columns are named explicitly, so the bindings do not depend on the table's
        // physical column order. A table column left out of this list would get its declared
        // default, or NULL, on every insert.
        return "INSERT OR ABORT INTO `Song` (`songId`,`name`,`fileSource`,`fileName`,`fileParentName`,`path`,`artistName`,`albumName`,`albumArtistName`,`genreName`,`discNo`,`trackNo`,`duration`,`iPodSongIdentifier`,`artworkThumbnail`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds one Song to positions 1 to 15. Every field may be null: a null getter value
      // binds SQL NULL, and any other value binds with the type shown. The stored row therefore
      // keeps nulls rather than defaults.
      @Override
      public void bind(final SupportSQLiteStatement statement, final Song item) {
        // Each nullable field makes the same two-way choice, bindNull or a typed bind. The order
        // of these blocks, not their contents, is what ties them to the placeholders. songId is an
        // Integer and is widened to long by bindLong.
        if (item.getSongId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, item.getSongId());
        }
        if (item.getName() == null) {
          statement.bindNull(2);
        } else {
          // bindString passes the text as given, with no trimming. An empty name is bound as ''
          // and such a row is later left out by the name <> '' filters of the song lists.
          statement.bindString(2, item.getName());
        }
        if (item.getFileSource() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, item.getFileSource());
        }
        if (item.getFileName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, item.getFileName());
        }
        if (item.getFileParentName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, item.getFileParentName());
        }
        if (item.getPath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, item.getPath());
        }
        if (item.getArtistName() == null) {
          statement.bindNull(7);
        } else {
          // The per-track artist (position 7) and the album artist (position 9) are separate
          // columns. getAllArtists groups on this one, while the album lists group on position 9.
          statement.bindString(7, item.getArtistName());
        }
        if (item.getAlbumName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, item.getAlbumName());
        }
        if (item.getAlbumArtistName() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, item.getAlbumArtistName());
        }
        if (item.getGenreName() == null) {
          statement.bindNull(10);
        } else {
          // An empty genre is bound as '' rather than NULL. getGenres drops both '' and NULL, but
          // getSongsByGenre("") still finds rows stored with '' because it compares with = only.
          statement.bindString(10, item.getGenreName());
        }
        // discNo and trackNo are bound as text, not numbers. That is why the album track lists
        // below sort them with CAST(... AS INTEGER).
        if (item.getDiscNo() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, item.getDiscNo());
        }
        if (item.getTrackNo() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, item.getTrackNo());
        }
        // duration is bound as a double, so fractional values survive the round trip and are read
        // back with getDouble.
        if (item.getDuration() == null) {
          statement.bindNull(13);
        } else {
          statement.bindDouble(13, item.getDuration());
        }
        if (item.getIPodSongIdentifier() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, item.getIPodSongIdentifier());
        }
        // The thumbnail is stored as a blob. A null array binds NULL, which is what the artwork
        // lookups test with IS NOT NULL.
        if (item.getArtworkThumbnail() == null) {
          statement.bindNull(15);
        } else {
          // Only the SELECT * reads and the queries returning SongBasicInfoAndArtworkThumbnail
          // read these bytes back. The fourteen-column song lists never load them.
          statement.bindBlob(15, item.getArtworkThumbnail());
        }
      }
    };
    // Update helper for Song. The SQL overwrites every column, songId included, of the row
    // whose songId equals the item's songId. A Song with some fields left null clears those
    // columns in the stored row.
    this.__updateAdapterOfSong = new EntityDeletionOrUpdateAdapter<Song>(__db) {
      // SET songId = ? receives the same value as WHERE songId = ?, because bind writes songId to
      // both position 1 and position 16. The updated row therefore keeps its key.
      @Override
      public String createQuery() {
        // There are sixteen placeholders: fifteen in SET, in the same order as the insert column
        // list, plus the WHERE key at position 16.
        return "UPDATE OR ABORT `Song` SET `songId` = ?,`name` = ?,`fileSource` = ?,`fileName` = ?,`fileParentName` = ?,`path` = ?,`artistName` = ?,`albumName` = ?,`albumArtistName` = ?,`genreName` = ?,`discNo` = ?,`trackNo` = ?,`duration` = ?,`iPodSongIdentifier` = ?,`artworkThumbnail` = ? WHERE `songId` = ?";
      }

      // Positions 1 to 15 here stay identical to the insert adapter's bind. A column change means
      // editing both bind methods and both SQL strings together.
      @Override
      public void bind(final SupportSQLiteStatement statement, final Song item) {
        // Positions 1 to 15 follow the SET list exactly as the insert binds its column list.
        if (item.getSongId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, item.getSongId());
        }
        if (item.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, item.getName());
        }
        if (item.getFileSource() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, item.getFileSource());
        }
        if (item.getFileName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, item.getFileName());
        }
        if (item.getFileParentName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, item.getFileParentName());
        }
        if (item.getPath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, item.getPath());
        }
        if (item.getArtistName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, item.getArtistName());
        }
        if (item.getAlbumName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, item.getAlbumName());
        }
        if (item.getAlbumArtistName() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, item.getAlbumArtistName());
        }
        if (item.getGenreName() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, item.getGenreName());
        }
        if (item.getDiscNo() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, item.getDiscNo());
        }
        if (item.getTrackNo() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, item.getTrackNo());
        }
        if (item.getDuration() == null) {
          statement.bindNull(13);
        } else {
          statement.bindDouble(13, item.getDuration());
        }
        if (item.getIPodSongIdentifier() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, item.getIPodSongIdentifier());
        }
        if (item.getArtworkThumbnail() == null) {
          statement.bindNull(15);
        } else {
          statement.bindBlob(15, item.getArtworkThumbnail());
        }
        // songId is bound a second time, at position 16, for the WHERE clause. A null songId binds
        // NULL there, and `songId = NULL` is never true in SQL, so such an item updates no row.
        if (item.getSongId() == null) {
          statement.bindNull(16);
        } else {
          // Position 16 is the final placeholder, the one in WHERE. If it were left unbound,
          // SQLite would treat it as NULL and the update would match no row.
          statement.bindLong(16, item.getSongId());
        }
      }
    };
    // Shared delete statement with a single placeholder for the songId, built once along with the
    // adapters.
    this.__preparedStmtOfDeleteSongById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM song WHERE songId = ?";
      }
    };
  }

  // Gives static access to the superclass implementation of deleteSongsInBatches.
  public static void invokeSuperDeleteSongsInBatches(MusicLibraryDao_Impl dao, List songIds) {
    // This goes through the private helper rather than dao.deleteSongsInBatches. That call would
    // re-enter the override in this class and recurse without end.
    dao.superDeleteSongsInBatches(songIds);
  }

  // This DAO needs no type converters.
  public static List<Class<?>> getRequiredConverters() {
    // Collections.emptyList() returns a shared immutable list, so a caller that tries to add to it
    // gets UnsupportedOperationException.
    return Collections.emptyList();
  }

  /**
   * Inserts one song. assertNotSuspendingTransaction() and beginTransaction() come before the try, so endTransaction() in finally is reached only after beginTransaction()
   * has run. setTransactionSuccessful() follows the insert inside the try and is skipped when the insert throws. endTransaction() runs
   * on both paths, and the exception still propagates.
   */
  @Override
  public Long insertSong(final Song item) {
    // Room throws IllegalStateException here when the calling thread has inherited a suspending
    // (coroutine) transaction context without being inside that transaction. The check runs before
    // beginTransaction, so a failure leaves no transaction open.
    __db.assertNotSuspendingTransaction();
    // When the calling thread is already inside a transaction on this database, this begin nests
    // inside it. The insert then commits only when the outermost transaction ends successfully,
    // and an inner end without success rolls back the whole.
    __db.beginTransaction();
    try {
      // insertAndReturnId binds the Song into the adapter's statement, executes it and returns the
      // new row's rowid as a Long. With OR ABORT, a constraint conflict throws instead, so there
      // is no failure value to check.
      final Long _result = __insertionAdapterOfSong.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      // Returning inside try still runs finally. The transaction, already marked successful, is
      // therefore ended and committed before the caller receives the id.
      return _result;
    } finally {
      // endTransaction commits when setTransactionSuccessful was called after beginTransaction,
      // and rolls back otherwise.
      __db.endTransaction();
    }
  }

  /**
   * Overwrites the row whose songId is the song's, the same way insertSong writes one.
   */
  @Override
  public void updateSong(final Song item) {
    // This is the same suspending-transaction check as in insertSong, also made before any
    // transaction begins.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, and that count is discarded. A Song whose
      // songId matches no row therefore changes nothing and raises no error.
      __updateAdapterOfSong.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Lists all albums, one entry per distinct (albumName, albumArtistName) pair, sorted by album
   * name and then album artist, both ascending. Rows with a null or empty album name are left out.
   */
  @Override
  public List<Album> getAllAlbums() {
    // Example: the rows ("A","X"), ("A","X"), ("A",null) and ("","X") give two entries,
    // ("A",null,1) then ("A","X",2). The empty album is dropped. The null album artist forms its
    // own group and sorts first, because SQLite orders NULL before any text in ascending order.
    final String _sql = "SELECT albumName, albumArtistName, COUNT(*) AS numSongs FROM song WHERE albumName IS NOT NULL AND albumName <> '' GROUP BY albumName, albumArtistName ORDER BY albumName ASC, albumArtistName ASC";
    // The second argument to acquire is the number of ? placeholders. It is 0 here and must change
    // if a placeholder is added.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Reads open no explicit transaction. A single SELECT sees one consistent state, but two
    // separate list calls can disagree if a write lands between them.
    __db.assertNotSuspendingTransaction();
    // DBUtil.query runs the statement. false asks it not to copy the rows into an in-memory
    // cursor, and null passes no cancellation signal. The returned cursor reads from the database
    // and stays open until finally closes it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The list is sized from the row count, so zero rows gives an empty list.
      final List<Album> _result = new ArrayList<Album>(_cursor.getCount());
      // A new cursor sits before the first row. moveToNext reaches row one on the first pass and
      // returns false after the last row, which ends the loop.
      while (_cursor.moveToNext()) {
        final Album _item;
        final String _albumName;
        // The WHERE clause keeps null album names out, so this branch is never taken for this
        // query. The album artist read below can still be null.
        if (_cursor.isNull(0)) {
          _albumName = null;
        } else {
          _albumName = _cursor.getString(0);
        }
        final String _albumArtistName;
        if (_cursor.isNull(1)) {
          _albumArtistName = null;
        } else {
          _albumArtistName = _cursor.getString(1);
        }
        final int _numSongs;
        // COUNT(*) is never null and is at least 1 for every group, so numSongs needs no null
        // check.
        _numSongs = _cursor.getInt(2);
        // Album takes its values by position: album name, album artist, count. Swapping the first
        // two would still compile, since both are strings.
        _item = new Album(_albumName,_albumArtistName,_numSongs);
        _result.add(_item);
      }
      // Returning from inside try still runs finally, so the caller gets the list only after the
      // cursor is closed. The list holds plain values and no reference to the cursor.
      return _result;
    } finally {
      // The cursor is closed and release() is called in finally, so both happen whether the loop
      // finishes or throws.
      _cursor.close();
      // release() hands the query object back to Room's shared pool of RoomSQLiteQuery instances
      // for reuse, so _statement must not be touched after this point.
      _statement.release();
    }
  }

  /**
   * Same grouping and filter as getAllAlbums, ordered by album name and then album artist, both
   * descending. Within one album name, a null album artist sorts last.
   */
  @Override
  public List<Album> getAlbumsSortedByNameDesc() {
    // Example: the groups ("B","X"), ("A","X") and ("A",null) come out as ("B","X"), ("A","X"),
    // ("A",null). Only the ORDER BY differs from getAllAlbums, so the four album lists share one
    // WHERE and GROUP BY, and a change to those belongs in all four.
    final String _sql = "SELECT albumName, albumArtistName, COUNT(*) AS numSongs FROM song WHERE albumName IS NOT NULL AND albumName <> '' GROUP BY albumName, albumArtistName ORDER BY albumName DESC, albumArtistName DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Album> _result = new ArrayList<Album>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Album _item;
        final String _albumName;
        if (_cursor.isNull(0)) {
          _albumName = null;
        } else {
          _albumName = _cursor.getString(0);
        }
        final String _albumArtistName;
        if (_cursor.isNull(1)) {
          _albumArtistName = null;
        } else {
          _albumArtistName = _cursor.getString(1);
        }
        final int _numSongs;
        // Position 2 is numSongs, the third select item. All three reads here are by position, so
        // reordering the select list would silently mix up the fields.
        _numSongs = _cursor.getInt(2);
        _item = new Album(_albumName,_albumArtistName,_numSongs);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same grouping and filter as getAllAlbums, ordered by album artist first and then album name,
   * both ascending. Albums with a null album artist come before every named artist.
   */
  @Override
  public List<Album> getAlbumsSortedByArtist() {
    // Example: the groups ("B","X"), ("A","Y") and ("C",null) come out as ("C",null), ("B","X"),
    // ("A","Y"). The NULL album artist comes first, then X before Y; albumName only breaks ties
    // within one artist.
    final String _sql = "SELECT albumName, albumArtistName, COUNT(*) AS numSongs FROM song WHERE albumName IS NOT NULL AND albumName <> '' GROUP BY albumName, albumArtistName ORDER BY albumArtistName ASC, albumName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Album> _result = new ArrayList<Album>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Album _item;
        final String _albumName;
        if (_cursor.isNull(0)) {
          _albumName = null;
        } else {
          _albumName = _cursor.getString(0);
        }
        final String _albumArtistName;
        if (_cursor.isNull(1)) {
          _albumArtistName = null;
        } else {
          _albumArtistName = _cursor.getString(1);
        }
        final int _numSongs;
        _numSongs = _cursor.getInt(2);
        _item = new Album(_albumName,_albumArtistName,_numSongs);
        // Each group becomes one Album in cursor order, so the list keeps the artist-first order
        // the SQL produced.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same grouping and filter as getAllAlbums, ordered by album artist and then album name, both
   * descending. Albums with a null album artist come last.
   */
  @Override
  public List<Album> getAlbumsSortedByArtistDesc() {
    // Example: the same groups ("B","X"), ("A","Y") and ("C",null) come out as ("A","Y"),
    // ("B","X"), ("C",null), the exact reverse of getAlbumsSortedByArtist for these rows.
    final String _sql = "SELECT albumName, albumArtistName, COUNT(*) AS numSongs FROM song WHERE albumName IS NOT NULL AND albumName <> '' GROUP BY albumName, albumArtistName ORDER BY albumArtistName DESC, albumName DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Album> _result = new ArrayList<Album>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Album _item;
        final String _albumName;
        if (_cursor.isNull(0)) {
          _albumName = null;
        } else {
          _albumName = _cursor.getString(0);
        }
        final String _albumArtistName;
        if (_cursor.isNull(1)) {
          _albumArtistName = null;
        } else {
          _albumArtistName = _cursor.getString(1);
        }
        final int _numSongs;
        _numSongs = _cursor.getInt(2);
        _item = new Album(_albumName,_albumArtistName,_numSongs);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Lists one entry per distinct artistName, with the number of rows carrying it, sorted by name
   * ascending. artistName is the per-track artist, not the album artist. Null and empty names are
   * left out.
   */
  @Override
  public List<Artist> getAllArtists() {
    // Example: tracks by "B", "A" and "A", plus one with an empty artist, give ("A",2) then
    // ("B",1).
    final String _sql = "SELECT artistName, COUNT(*) AS numSongs FROM song WHERE artistName IS NOT NULL AND artistName <> '' GROUP BY artistName ORDER BY artistName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Artist> _result = new ArrayList<Artist>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Artist _item;
        final String _artistName;
        if (_cursor.isNull(0)) {
          _artistName = null;
        } else {
          _artistName = _cursor.getString(0);
        }
        final int _numSongs;
        // Column 1 is numSongs here, not 2 as in the album queries, because the select list has
        // only two items.
        _numSongs = _cursor.getInt(1);
        // Artist takes the name and then the count. Since NULL and empty names are filtered out in
        // SQL, the name passed here is never null for this query.
        _item = new Artist(_artistName,_numSongs);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same grouping and filter as getAllArtists, ordered by artist name descending.
   */
  @Override
  public List<Artist> getArtistsSortedByNameDesc() {
    // Example: the tracks "B", "A" and "A" give ("B",1) then ("A",2). Null and empty names are
    // removed before grouping, so they never form a group in either order.
    final String _sql = "SELECT artistName, COUNT(*) AS numSongs FROM song WHERE artistName IS NOT NULL AND artistName <> '' GROUP BY artistName ORDER BY artistName DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Artist> _result = new ArrayList<Artist>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Artist _item;
        final String _artistName;
        if (_cursor.isNull(0)) {
          _artistName = null;
        } else {
          _artistName = _cursor.getString(0);
        }
        final int _numSongs;
        _numSongs = _cursor.getInt(1);
        _item = new Artist(_artistName,_numSongs);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Lists one entry per distinct non-empty genreName with its row count, sorted by genre name
   * ascending.
   */
  @Override
  public List<Genre> getGenres() {
    // Example: rows with genres "Rock", "Jazz", "Rock", '' and NULL give ("Jazz",1) then
    // ("Rock",2). The '' and NULL rows are dropped before counting.
    final String _sql = "SELECT genreName, COUNT(*) AS numSongs FROM song WHERE genreName IS NOT NULL AND genreName <> '' GROUP BY genreName ORDER BY genreName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Genre> _result = new ArrayList<Genre>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Genre _item;
        final String _genre;
        if (_cursor.isNull(0)) {
          _genre = null;
        } else {
          _genre = _cursor.getString(0);
        }
        final int _numSongs;
        _numSongs = _cursor.getInt(1);
        // Genre takes the name first and the count second, the same order as the two select items.
        _item = new Genre(_genre,_numSongs);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same as getGenres but ordered by genre name descending.
   */
  @Override
  public List<Genre> getGenresSortedByNameDesc() {
    // Example: the same rows as in getGenres give ("Rock",2) then ("Jazz",1). Only the sort
    // direction differs.
    final String _sql = "SELECT genreName, COUNT(*) AS numSongs FROM song WHERE genreName IS NOT NULL AND genreName <> '' GROUP BY genreName ORDER BY genreName DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Genre> _result = new ArrayList<Genre>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Genre _item;
        final String _genre;
        if (_cursor.isNull(0)) {
          _genre = null;
        } else {
          _genre = _cursor.getString(0);
        }
        final int _numSongs;
        _numSongs = _cursor.getInt(1);
        _item = new Genre(_genre,_numSongs);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every song as a full row, thumbnail included, ordered by name, then album, then
   * artist, all ascending. `name <> ''` also drops rows whose name is NULL, because a comparison
   * with NULL yields NULL and WHERE keeps only true.
   */
  @Override
  public List<Song> getAllSongs() {
    // Only name is filtered. Songs with no path, artist or album are still included, and within
    // equal names a NULL album sorts first. Example: "X" on album "B", "X" with no album and "W"
    // come out as W, X (no album), X (B).
    final String _sql = "SELECT * FROM song WHERE name <> '' ORDER BY name ASC, albumName ASC, artistName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Under SELECT * the column positions follow the table definition, not this file, so each
      // position is taken by column name here. Each name must match a Song column exactly as
      // spelled in the insert SQL.
      final int _cursorIndexOfSongId = CursorUtil.getColumnIndexOrThrow(_cursor, "songId");
      // If a name is missing from the result, getColumnIndexOrThrow throws
      // IllegalArgumentException before any row is read, and finally still closes the cursor.
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFileSource = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSource");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFileParentName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileParentName");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfArtistName = CursorUtil.getColumnIndexOrThrow(_cursor, "artistName");
      final int _cursorIndexOfAlbumName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumName");
      final int _cursorIndexOfAlbumArtistName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumArtistName");
      final int _cursorIndexOfGenreName = CursorUtil.getColumnIndexOrThrow(_cursor, "genreName");
      final int _cursorIndexOfDiscNo = CursorUtil.getColumnIndexOrThrow(_cursor, "discNo");
      final int _cursorIndexOfTrackNo = CursorUtil.getColumnIndexOrThrow(_cursor, "trackNo");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfIPodSongIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "iPodSongIdentifier");
      final int _cursorIndexOfArtworkThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "artworkThumbnail");
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final Integer _tmpSongId;
        if (_cursor.isNull(_cursorIndexOfSongId)) {
          _tmpSongId = null;
        } else {
          // songId is read into a boxed Integer, so a NULL key arrives as null rather than 0. The
          // Song keeps it as given.
          _tmpSongId = _cursor.getInt(_cursorIndexOfSongId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(_cursorIndexOfFileSource)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(_cursorIndexOfFileSource);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(_cursorIndexOfFileParentName)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(_cursorIndexOfFileParentName);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(_cursorIndexOfArtistName)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(_cursorIndexOfArtistName);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(_cursorIndexOfAlbumName)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(_cursorIndexOfAlbumName);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(_cursorIndexOfAlbumArtistName)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(_cursorIndexOfAlbumArtistName);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(_cursorIndexOfGenreName)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(_cursorIndexOfGenreName);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(_cursorIndexOfDiscNo)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(_cursorIndexOfDiscNo);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(_cursorIndexOfTrackNo)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(_cursorIndexOfTrackNo);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(_cursorIndexOfDuration)) {
          _tmpDuration = null;
        } else {
          // getDouble returns the stored duration. A whole number stored in this column would also
          // come back as a double, for example 180 as 180.0.
          _tmpDuration = _cursor.getDouble(_cursorIndexOfDuration);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(_cursorIndexOfIPodSongIdentifier)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(_cursorIndexOfIPodSongIdentifier);
        }
        final byte[] _tmpArtworkThumbnail;
        if (_cursor.isNull(_cursorIndexOfArtworkThumbnail)) {
          _tmpArtworkThumbnail = null;
        } else {
          // getBlob returns a new byte array for each row. Every thumbnail in the table is
          // therefore held in memory at once in the returned list.
          _tmpArtworkThumbnail = _cursor.getBlob(_cursorIndexOfArtworkThumbnail);
        }
        // Song's constructor takes fifteen arguments by position, in the same order as the insert
        // column list, with the thumbnail last.
        _item = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,_tmpArtworkThumbnail);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same rows and order as getAllSongs, but the thumbnail column is not selected. Every Song
   * is built with a null thumbnail, even for rows that store one.
   */
  @Override
  public List<Song> getSongsSortedByTitle() {
    // Columns are read by fixed positions 0 to 13 below, so this select list and the reads must
    // stay in the same order.
    final String _sql = "SELECT songId, name, fileSource, fileName, fileParentName, path, artistName, albumName, albumArtistName, genreName, discNo, trackNo, duration, iPodSongIdentifier FROM song WHERE name <> '' ORDER BY name ASC, albumName ASC, artistName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Without the thumbnail blob each row carries only text and numbers. This list therefore
      // costs much less memory than getAllSongs for the same rows.
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final Integer _tmpSongId;
        if (_cursor.isNull(0)) {
          _tmpSongId = null;
        } else {
          _tmpSongId = _cursor.getInt(0);
        }
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(2)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(2);
        }
        final String _tmpFileName;
        if (_cursor.isNull(3)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(3);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(4)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(4);
        }
        final String _tmpPath;
        if (_cursor.isNull(5)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(5);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(6)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(6);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(7)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(7);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(8)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(8);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(9)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(9);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(10)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(10);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(11)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(11);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(12)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(12);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(13)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(13);
        }
        // The last argument is null because artworkThumbnail is not in the select list.
        _item = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,null);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same columns as getSongsSortedByTitle, ordered by name, album and artist, all descending. Rows
   * equal in all three come back in no set order.
   */
  @Override
  public List<Song> getSongsSortedByTitleDesc() {
    // Example: songs "Y", "X" on album "B" and "X" on album "A" come back as Y, X (B), X (A). Ties
    // on name fall to album, then artist, both descending.
    final String _sql = "SELECT songId, name, fileSource, fileName, fileParentName, path, artistName, albumName, albumArtistName, genreName, discNo, trackNo, duration, iPodSongIdentifier FROM song WHERE name <> '' ORDER BY name DESC, albumName DESC, artistName DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final Integer _tmpSongId;
        if (_cursor.isNull(0)) {
          _tmpSongId = null;
        } else {
          _tmpSongId = _cursor.getInt(0);
        }
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(2)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(2);
        }
        final String _tmpFileName;
        if (_cursor.isNull(3)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(3);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(4)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(4);
        }
        final String _tmpPath;
        if (_cursor.isNull(5)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(5);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(6)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(6);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(7)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(7);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(8)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(8);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(9)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(9);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(10)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(10);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(11)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(11);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(12)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(12);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(13)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(13);
        }
        _item = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,null);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Ordered by album name, then song name, then artist, all ascending. Songs with a null album
   * come first, since NULL sorts before text.
   */
  @Override
  public List<Song> getSongsSortedByAlbum() {
    // Example: (name, album) rows ("b","A"), ("a",null), ("a","B") and ("c","A") come back as
    // ("a",null), ("b","A"), ("c","A"), ("a","B"). Songs are grouped by album and sorted by name
    // within each album.
    final String _sql = "SELECT songId, name, fileSource, fileName, fileParentName, path, artistName, albumName, albumArtistName, genreName, discNo, trackNo, duration, iPodSongIdentifier FROM song WHERE name <> '' ORDER BY albumName ASC, name ASC, artistName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final Integer _tmpSongId;
        if (_cursor.isNull(0)) {
          _tmpSongId = null;
        } else {
          _tmpSongId = _cursor.getInt(0);
        }
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(2)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(2);
        }
        final String _tmpFileName;
        if (_cursor.isNull(3)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(3);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(4)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(4);
        }
        final String _tmpPath;
        if (_cursor.isNull(5)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(5);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(6)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(6);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(7)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(7);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(8)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(8);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(9)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(9);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(10)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(10);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(11)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(11);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(12)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(12);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(13)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(13);
        }
        _item = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,null);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Ordered by album name, song name and artist, all descending, so songs with a null album come
   * last.
   */
  @Override
  public List<Song> getSongsSortedByAlbumDesc() {
    // Example: the rows ("b","A"), ("a",null), ("a","B") and ("c","A") come back as ("a","B"),
    // ("c","A"), ("b","A"), ("a",null), the reverse of getSongsSortedByAlbum.
    final String _sql = "SELECT songId, name, fileSource, fileName, fileParentName, path, artistName, albumName, albumArtistName, genreName, discNo, trackNo, duration, iPodSongIdentifier FROM song WHERE name <> '' ORDER BY albumName DESC, name DESC, artistName DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final Integer _tmpSongId;
        if (_cursor.isNull(0)) {
          _tmpSongId = null;
        } else {
          _tmpSongId = _cursor.getInt(0);
        }
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(2)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(2);
        }
        final String _tmpFileName;
        if (_cursor.isNull(3)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(3);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(4)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(4);
        }
        final String _tmpPath;
        if (_cursor.isNull(5)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(5);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(6)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(6);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(7)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(7);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(8)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(8);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(9)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(9);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(10)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(10);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(11)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(11);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(12)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(12);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(13)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(13);
        }
        _item = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,null);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Ordered by artist, then song name, then album, all ascending. Songs with a null artist come
   * first.
   */
  @Override
  public List<Song> getSongsSortedByArtist() {
    // Example: (name, artist) rows ("y","P"), ("x",null) and ("x","P") come back as ("x",null),
    // ("x","P"), ("y","P"). Songs are sorted first by artist, then by name within it.
    final String _sql = "SELECT songId, name, fileSource, fileName, fileParentName, path, artistName, albumName, albumArtistName, genreName, discNo, trackNo, duration, iPodSongIdentifier FROM song WHERE name <> '' ORDER BY artistName ASC, name ASC, albumName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final Integer _tmpSongId;
        if (_cursor.isNull(0)) {
          _tmpSongId = null;
        } else {
          _tmpSongId = _cursor.getInt(0);
        }
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(2)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(2);
        }
        final String _tmpFileName;
        if (_cursor.isNull(3)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(3);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(4)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(4);
        }
        final String _tmpPath;
        if (_cursor.isNull(5)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(5);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(6)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(6);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(7)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(7);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(8)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(8);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(9)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(9);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(10)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(10);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(11)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(11);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(12)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(12);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(13)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(13);
        }
        _item = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,null);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Ordered by artist, song name and album, all descending.
   * Songs with a null artist come last.
   */
  @Override
  public List<Song> getSongsSortedByArtistDesc() {
    // Example: the rows ("y","P"), ("x",null) and ("x","P") come back as ("y","P"), ("x","P"),
    // ("x",null). Within one artist, names run from last to first.
    final String _sql = "SELECT songId, name, fileSource, fileName, fileParentName, path, artistName, albumName, albumArtistName, genreName, discNo, trackNo, duration, iPodSongIdentifier FROM song WHERE name <> '' ORDER BY artistName DESC, name DESC, albumName DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final Integer _tmpSongId;
        if (_cursor.isNull(0)) {
          _tmpSongId = null;
        } else {
          _tmpSongId = _cursor.getInt(0);
        }
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(2)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(2);
        }
        final String _tmpFileName;
        if (_cursor.isNull(3)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(3);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(4)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(4);
        }
        final String _tmpPath;
        if (_cursor.isNull(5)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(5);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(6)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(6);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(7)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(7);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(8)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(8);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(9)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(9);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(10)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(10);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(11)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(11);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(12)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(12);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(13)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(13);
        }
        _item = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,null);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns full rows with thumbnails, ordered by song name, album and artist, all descending.
   */
  @Override
  public List<Song> getSongDetailsSortedByTitleDesc() {
    // The WHERE and ORDER BY match getSongsSortedByTitleDesc, so both give the same rows in the
    // same order and differ only in whether the thumbnail is loaded.
    final String _sql = "SELECT * FROM song WHERE name <> '' ORDER BY name DESC, albumName DESC, artistName DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSongId = CursorUtil.getColumnIndexOrThrow(_cursor, "songId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFileSource = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSource");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFileParentName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileParentName");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfArtistName = CursorUtil.getColumnIndexOrThrow(_cursor, "artistName");
      final int _cursorIndexOfAlbumName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumName");
      final int _cursorIndexOfAlbumArtistName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumArtistName");
      final int _cursorIndexOfGenreName = CursorUtil.getColumnIndexOrThrow(_cursor, "genreName");
      final int _cursorIndexOfDiscNo = CursorUtil.getColumnIndexOrThrow(_cursor, "discNo");
      final int _cursorIndexOfTrackNo = CursorUtil.getColumnIndexOrThrow(_cursor, "trackNo");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfIPodSongIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "iPodSongIdentifier");
      final int _cursorIndexOfArtworkThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "artworkThumbnail");
      // The column positions were all resolved above, so the row loop does no name lookups. Its
      // reads keep working if the table's column order changes.
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final Integer _tmpSongId;
        if (_cursor.isNull(_cursorIndexOfSongId)) {
          _tmpSongId = null;
        } else {
          _tmpSongId = _cursor.getInt(_cursorIndexOfSongId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(_cursorIndexOfFileSource)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(_cursorIndexOfFileSource);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(_cursorIndexOfFileParentName)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(_cursorIndexOfFileParentName);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(_cursorIndexOfArtistName)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(_cursorIndexOfArtistName);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(_cursorIndexOfAlbumName)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(_cursorIndexOfAlbumName);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(_cursorIndexOfAlbumArtistName)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(_cursorIndexOfAlbumArtistName);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(_cursorIndexOfGenreName)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(_cursorIndexOfGenreName);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(_cursorIndexOfDiscNo)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(_cursorIndexOfDiscNo);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(_cursorIndexOfTrackNo)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(_cursorIndexOfTrackNo);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(_cursorIndexOfDuration)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(_cursorIndexOfDuration);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(_cursorIndexOfIPodSongIdentifier)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(_cursorIndexOfIPodSongIdentifier);
        }
        final byte[] _tmpArtworkThumbnail;
        if (_cursor.isNull(_cursorIndexOfArtworkThumbnail)) {
          _tmpArtworkThumbnail = null;
        } else {
          _tmpArtworkThumbnail = _cursor.getBlob(_cursorIndexOfArtworkThumbnail);
        }
        _item = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,_tmpArtworkThumbnail);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns full rows with thumbnails, ordered by album, song name and artist, all ascending.
   */
  @Override
  public List<Song> getSongDetailsSortedByAlbum() {
    // The WHERE and ORDER BY match getSongsSortedByAlbum, so a row list from either method lines
    // up one to one with the other.
    final String _sql = "SELECT * FROM song WHERE name <> '' ORDER BY albumName ASC, name ASC, artistName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSongId = CursorUtil.getColumnIndexOrThrow(_cursor, "songId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFileSource = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSource");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFileParentName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileParentName");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfArtistName = CursorUtil.getColumnIndexOrThrow(_cursor, "artistName");
      final int _cursorIndexOfAlbumName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumName");
      final int _cursorIndexOfAlbumArtistName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumArtistName");
      final int _cursorIndexOfGenreName = CursorUtil.getColumnIndexOrThrow(_cursor, "genreName");
      final int _cursorIndexOfDiscNo = CursorUtil.getColumnIndexOrThrow(_cursor, "discNo");
      final int _cursorIndexOfTrackNo = CursorUtil.getColumnIndexOrThrow(_cursor, "trackNo");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfIPodSongIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "iPodSongIdentifier");
      final int _cursorIndexOfArtworkThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "artworkThumbnail");
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final Integer _tmpSongId;
        if (_cursor.isNull(_cursorIndexOfSongId)) {
          _tmpSongId = null;
        } else {
          _tmpSongId = _cursor.getInt(_cursorIndexOfSongId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(_cursorIndexOfFileSource)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(_cursorIndexOfFileSource);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(_cursorIndexOfFileParentName)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(_cursorIndexOfFileParentName);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(_cursorIndexOfArtistName)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(_cursorIndexOfArtistName);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(_cursorIndexOfAlbumName)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(_cursorIndexOfAlbumName);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(_cursorIndexOfAlbumArtistName)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(_cursorIndexOfAlbumArtistName);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(_cursorIndexOfGenreName)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(_cursorIndexOfGenreName);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(_cursorIndexOfDiscNo)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(_cursorIndexOfDiscNo);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(_cursorIndexOfTrackNo)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(_cursorIndexOfTrackNo);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(_cursorIndexOfDuration)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(_cursorIndexOfDuration);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(_cursorIndexOfIPodSongIdentifier)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(_cursorIndexOfIPodSongIdentifier);
        }
        final byte[] _tmpArtworkThumbnail;
        if (_cursor.isNull(_cursorIndexOfArtworkThumbnail)) {
          _tmpArtworkThumbnail = null;
        } else {
          // Each row's blob is copied into its own array, so two songs with identical artwork
          // still hold separate byte arrays.
          _tmpArtworkThumbnail = _cursor.getBlob(_cursorIndexOfArtworkThumbnail);
        }
        _item = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,_tmpArtworkThumbnail);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns full rows with thumbnails, ordered by album, song name and artist, all descending.
   */
  @Override
  public List<Song> getSongDetailsSortedByAlbumDesc() {
    // The WHERE and ORDER BY match getSongsSortedByAlbumDesc. Songs with a NULL album come last
    // here as well.
    final String _sql = "SELECT * FROM song WHERE name <> '' ORDER BY albumName DESC, name DESC, artistName DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSongId = CursorUtil.getColumnIndexOrThrow(_cursor, "songId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFileSource = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSource");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFileParentName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileParentName");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfArtistName = CursorUtil.getColumnIndexOrThrow(_cursor, "artistName");
      final int _cursorIndexOfAlbumName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumName");
      final int _cursorIndexOfAlbumArtistName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumArtistName");
      final int _cursorIndexOfGenreName = CursorUtil.getColumnIndexOrThrow(_cursor, "genreName");
      final int _cursorIndexOfDiscNo = CursorUtil.getColumnIndexOrThrow(_cursor, "discNo");
      final int _cursorIndexOfTrackNo = CursorUtil.getColumnIndexOrThrow(_cursor, "trackNo");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfIPodSongIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "iPodSongIdentifier");
      final int _cursorIndexOfArtworkThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "artworkThumbnail");
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final Integer _tmpSongId;
        if (_cursor.isNull(_cursorIndexOfSongId)) {
          _tmpSongId = null;
        } else {
          _tmpSongId = _cursor.getInt(_cursorIndexOfSongId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(_cursorIndexOfFileSource)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(_cursorIndexOfFileSource);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(_cursorIndexOfFileParentName)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(_cursorIndexOfFileParentName);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(_cursorIndexOfArtistName)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(_cursorIndexOfArtistName);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(_cursorIndexOfAlbumName)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(_cursorIndexOfAlbumName);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(_cursorIndexOfAlbumArtistName)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(_cursorIndexOfAlbumArtistName);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(_cursorIndexOfGenreName)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(_cursorIndexOfGenreName);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(_cursorIndexOfDiscNo)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(_cursorIndexOfDiscNo);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(_cursorIndexOfTrackNo)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(_cursorIndexOfTrackNo);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(_cursorIndexOfDuration)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(_cursorIndexOfDuration);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(_cursorIndexOfIPodSongIdentifier)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(_cursorIndexOfIPodSongIdentifier);
        }
        final byte[] _tmpArtworkThumbnail;
        if (_cursor.isNull(_cursorIndexOfArtworkThumbnail)) {
          _tmpArtworkThumbnail = null;
        } else {
          _tmpArtworkThumbnail = _cursor.getBlob(_cursorIndexOfArtworkThumbnail);
        }
        _item = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,_tmpArtworkThumbnail);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns full rows with thumbnails, ordered by artist, song name and album, all ascending. The
   * query has no filter on artworkThumbnail, so songs with and without a thumbnail are both
   * returned, and the field is filled whenever the row has one.
   */
  @Override
  public List<Song> getSongDetailsSortedByArtist() {
    // The WHERE and ORDER BY match getSongsSortedByArtist. Example: ("x",null), ("x","P") and
    // ("y","P") keep that order here, now with their thumbnails.
    final String _sql = "SELECT * FROM song WHERE name <> '' ORDER BY artistName ASC, name ASC, albumName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSongId = CursorUtil.getColumnIndexOrThrow(_cursor, "songId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFileSource = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSource");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFileParentName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileParentName");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfArtistName = CursorUtil.getColumnIndexOrThrow(_cursor, "artistName");
      final int _cursorIndexOfAlbumName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumName");
      final int _cursorIndexOfAlbumArtistName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumArtistName");
      final int _cursorIndexOfGenreName = CursorUtil.getColumnIndexOrThrow(_cursor, "genreName");
      final int _cursorIndexOfDiscNo = CursorUtil.getColumnIndexOrThrow(_cursor, "discNo");
      final int _cursorIndexOfTrackNo = CursorUtil.getColumnIndexOrThrow(_cursor, "trackNo");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfIPodSongIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "iPodSongIdentifier");
      final int _cursorIndexOfArtworkThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "artworkThumbnail");
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final Integer _tmpSongId;
        if (_cursor.isNull(_cursorIndexOfSongId)) {
          _tmpSongId = null;
        } else {
          _tmpSongId = _cursor.getInt(_cursorIndexOfSongId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(_cursorIndexOfFileSource)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(_cursorIndexOfFileSource);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(_cursorIndexOfFileParentName)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(_cursorIndexOfFileParentName);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(_cursorIndexOfArtistName)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(_cursorIndexOfArtistName);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(_cursorIndexOfAlbumName)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(_cursorIndexOfAlbumName);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(_cursorIndexOfAlbumArtistName)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(_cursorIndexOfAlbumArtistName);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(_cursorIndexOfGenreName)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(_cursorIndexOfGenreName);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(_cursorIndexOfDiscNo)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(_cursorIndexOfDiscNo);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(_cursorIndexOfTrackNo)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(_cursorIndexOfTrackNo);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(_cursorIndexOfDuration)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(_cursorIndexOfDuration);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(_cursorIndexOfIPodSongIdentifier)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(_cursorIndexOfIPodSongIdentifier);
        }
        final byte[] _tmpArtworkThumbnail;
        if (_cursor.isNull(_cursorIndexOfArtworkThumbnail)) {
          _tmpArtworkThumbnail = null;
        } else {
          _tmpArtworkThumbnail = _cursor.getBlob(_cursorIndexOfArtworkThumbnail);
        }
        _item = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,_tmpArtworkThumbnail);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns full rows with thumbnails, ordered by artist, song name and album, all descending.
   * There is no filter on artworkThumbnail, so rows without one come back with a null thumbnail.
   */
  @Override
  public List<Song> getSongDetailsSortedByArtistDesc() {
    // The WHERE and ORDER BY match getSongsSortedByArtistDesc. A song with a NULL artist still
    // comes last, thumbnail or not.
    final String _sql = "SELECT * FROM song WHERE name <> '' ORDER BY artistName DESC, name DESC, albumName DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSongId = CursorUtil.getColumnIndexOrThrow(_cursor, "songId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFileSource = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSource");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFileParentName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileParentName");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfArtistName = CursorUtil.getColumnIndexOrThrow(_cursor, "artistName");
      final int _cursorIndexOfAlbumName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumName");
      final int _cursorIndexOfAlbumArtistName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumArtistName");
      final int _cursorIndexOfGenreName = CursorUtil.getColumnIndexOrThrow(_cursor, "genreName");
      final int _cursorIndexOfDiscNo = CursorUtil.getColumnIndexOrThrow(_cursor, "discNo");
      final int _cursorIndexOfTrackNo = CursorUtil.getColumnIndexOrThrow(_cursor, "trackNo");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfIPodSongIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "iPodSongIdentifier");
      final int _cursorIndexOfArtworkThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "artworkThumbnail");
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final Integer _tmpSongId;
        if (_cursor.isNull(_cursorIndexOfSongId)) {
          _tmpSongId = null;
        } else {
          _tmpSongId = _cursor.getInt(_cursorIndexOfSongId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(_cursorIndexOfFileSource)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(_cursorIndexOfFileSource);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(_cursorIndexOfFileParentName)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(_cursorIndexOfFileParentName);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(_cursorIndexOfArtistName)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(_cursorIndexOfArtistName);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(_cursorIndexOfAlbumName)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(_cursorIndexOfAlbumName);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(_cursorIndexOfAlbumArtistName)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(_cursorIndexOfAlbumArtistName);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(_cursorIndexOfGenreName)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(_cursorIndexOfGenreName);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(_cursorIndexOfDiscNo)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(_cursorIndexOfDiscNo);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(_cursorIndexOfTrackNo)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(_cursorIndexOfTrackNo);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(_cursorIndexOfDuration)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(_cursorIndexOfDuration);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(_cursorIndexOfIPodSongIdentifier)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(_cursorIndexOfIPodSongIdentifier);
        }
        final byte[] _tmpArtworkThumbnail;
        if (_cursor.isNull(_cursorIndexOfArtworkThumbnail)) {
          _tmpArtworkThumbnail = null;
        } else {
          _tmpArtworkThumbnail = _cursor.getBlob(_cursorIndexOfArtworkThumbnail);
        }
        _item = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,_tmpArtworkThumbnail);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns one song of the given album and album artist that has a thumbnail, or null when none
   * does. There is no ORDER BY, so which of several matching rows is returned is up to SQLite.
   */
  @Override
  public SongBasicInfoAndArtworkThumbnail findSongWithArtworkByArtistAndAlbum(final String albumName,
      final String albumArtistName) {
    // Five columns are selected, songId, fileSource, fileName, path and artworkThumbnail, at
    // positions 0 to 4. LIMIT 1 stops SQLite at the first match, so the cursor holds at most one
    // row.
    final String _sql = "SELECT songId, fileSource, fileName, path, artworkThumbnail FROM song WHERE albumName = ? AND albumArtistName = ? AND artworkThumbnail IS NOT NULL LIMIT 1";
    // The placeholder count is 2, matching albumName at position 1 and albumArtistName at position
    // 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // SQLite numbers parameters from 1, not 0, so the first ? is position 1.
    int _argIndex = 1;
    // A null albumName or albumArtistName binds SQL NULL, and `= NULL` never matches, so null
    // input always yields null. Albums with no album artist are looked up by findSongWithArtworkByAlbum, which
    // tests albumArtistName with IS NULL.
    if (albumName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, albumName);
    }
    _argIndex = 2;
    if (albumArtistName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, albumArtistName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final SongBasicInfoAndArtworkThumbnail _result;
      // moveToFirst is false only when no row matched. That is the one path that yields a null
      // result.
      if (_cursor.moveToFirst()) {
        final int _tmpSongId;
        // This is read without a null check because the result type takes a primitive int.
        _tmpSongId = _cursor.getInt(0);
        final String _tmpFileSource;
        if (_cursor.isNull(1)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(1);
        }
        final String _tmpFileName;
        if (_cursor.isNull(2)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(2);
        }
        final String _tmpPath;
        if (_cursor.isNull(3)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(3);
        }
        final byte[] _tmpArtworkThumbnail;
        if (_cursor.isNull(4)) {
          _tmpArtworkThumbnail = null;
        } else {
          // artworkThumbnail IS NOT NULL in the WHERE clause means this null branch is not taken
          // for this query. The returned thumbnail is always filled.
          _tmpArtworkThumbnail = _cursor.getBlob(4);
        }
        // fileParentName is passed as null because this query does not select it.
        _result = new SongBasicInfoAndArtworkThumbnail(_tmpSongId,_tmpFileSource,_tmpFileName,null,_tmpPath,_tmpArtworkThumbnail);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns one song with a thumbnail whose albumName equals the argument and whose
   * albumArtistName is NULL, or null when none exists. The match is on albumName only.
   */
  @Override
  public SongBasicInfoAndArtworkThumbnail findSongWithArtworkByAlbum(final String albumName) {
    // IS NULL is used here instead of `= ?` because an equality test against NULL is never true. A
    // song with this album name that has an album artist is never returned.
    final String _sql = "SELECT songId, fileSource, fileName, path, artworkThumbnail FROM song WHERE albumName = ? AND albumArtistName IS NULL AND artworkThumbnail IS NOT NULL LIMIT 1";
    // There is one placeholder. Only albumName is bound, because the NULL test on albumArtistName
    // is written into the SQL text.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null albumName binds NULL, and albumName = NULL is never true, so the method returns null.
    if (albumName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, albumName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final SongBasicInfoAndArtworkThumbnail _result;
      if (_cursor.moveToFirst()) {
        final int _tmpSongId;
        // As in findSongWithArtworkByArtistAndAlbum, songId is read as a primitive with no null
        // check.
        _tmpSongId = _cursor.getInt(0);
        final String _tmpFileSource;
        if (_cursor.isNull(1)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(1);
        }
        final String _tmpFileName;
        if (_cursor.isNull(2)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(2);
        }
        final String _tmpPath;
        if (_cursor.isNull(3)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(3);
        }
        final byte[] _tmpArtworkThumbnail;
        if (_cursor.isNull(4)) {
          _tmpArtworkThumbnail = null;
        } else {
          _tmpArtworkThumbnail = _cursor.getBlob(4);
        }
        // fileParentName is null for the same reason as in findSongWithArtworkByArtistAndAlbum.
        _result = new SongBasicInfoAndArtworkThumbnail(_tmpSongId,_tmpFileSource,_tmpFileName,null,_tmpPath,_tmpArtworkThumbnail);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Lists the albums that contain at least one track whose artistName equals the argument, grouped
   * by album name and album artist. numSongs counts only that artist's tracks on the album.
   */
  @Override
  public List<Album> getAlbumsByArtist(final String artist) {
    // Example: an album with ten tracks, three of them by "A", gives numSongs 3 for artist "A". A
    // null artist matches nothing and yields an empty list.
    final String _sql = "SELECT albumName, albumArtistName, COUNT(*) AS numSongs FROM song WHERE albumName IS NOT NULL AND albumName <> '' AND artistName = ? GROUP BY albumName, albumArtistName ORDER BY albumName ASC";
    // The ORDER BY names only albumName. Two groups with the same album name but different album
    // artists therefore come back in no set order relative to each other.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (artist == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, artist);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Album> _result = new ArrayList<Album>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Album _item;
        final String _albumName;
        if (_cursor.isNull(0)) {
          _albumName = null;
        } else {
          _albumName = _cursor.getString(0);
        }
        final String _albumArtistName;
        if (_cursor.isNull(1)) {
          _albumArtistName = null;
        } else {
          _albumArtistName = _cursor.getString(1);
        }
        final int _numSongs;
        // numSongs here is the count after the artist filter, so it is not the album's full track
        // count shown by getAllAlbums.
        _numSongs = _cursor.getInt(2);
        _item = new Album(_albumName,_albumArtistName,_numSongs);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Lists the albums that contain at least one track of the given genre. numSongs counts only that
   * genre's tracks on the album. A null genre yields an empty list.
   */
  @Override
  public List<Album> getAlbumsByGenre(final String genre) {
    // Example: an album with twelve tracks, four of them "Jazz", gives numSongs 4 for genre
    // "Jazz". Albums with no "Jazz" track are absent.
    final String _sql = "SELECT albumName, albumArtistName, COUNT(*) AS numSongs FROM song WHERE albumName IS NOT NULL AND albumName <> '' AND genreName = ? GROUP BY albumName, albumArtistName ORDER BY albumName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (genre == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, genre);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Album> _result = new ArrayList<Album>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Album _item;
        final String _albumName;
        if (_cursor.isNull(0)) {
          _albumName = null;
        } else {
          _albumName = _cursor.getString(0);
        }
        final String _albumArtistName;
        if (_cursor.isNull(1)) {
          _albumArtistName = null;
        } else {
          _albumArtistName = _cursor.getString(1);
        }
        final int _numSongs;
        _numSongs = _cursor.getInt(2);
        _item = new Album(_albumName,_albumArtistName,_numSongs);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns one song whose track artist equals the argument and that has a thumbnail, or null.
   * Unlike findSongWithArtworkByArtistAndAlbum, this query also selects fileParentName. A null artist never matches.
   */
  @Override
  public SongBasicInfoAndArtworkThumbnail findSongWithArtworkByArtist(final String artist) {
    // There are six columns here. fileParentName sits at position 3, which moves path to 4 and the
    // thumbnail to 5 compared with the two album lookups.
    final String _sql = "SELECT songId, fileSource, fileName, fileParentName, path, artworkThumbnail FROM song WHERE artistName = ? AND artworkThumbnail IS NOT NULL LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (artist == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, artist);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final SongBasicInfoAndArtworkThumbnail _result;
      if (_cursor.moveToFirst()) {
        final int _tmpSongId;
        _tmpSongId = _cursor.getInt(0);
        final String _tmpFileSource;
        if (_cursor.isNull(1)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(1);
        }
        final String _tmpFileName;
        if (_cursor.isNull(2)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(2);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(3)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(3);
        }
        final String _tmpPath;
        if (_cursor.isNull(4)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(4);
        }
        final byte[] _tmpArtworkThumbnail;
        if (_cursor.isNull(5)) {
          _tmpArtworkThumbnail = null;
        } else {
          _tmpArtworkThumbnail = _cursor.getBlob(5);
        }
        // Unlike the two album lookups, this query passes fileParentName through from the row
        // instead of null.
        _result = new SongBasicInfoAndArtworkThumbnail(_tmpSongId,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtworkThumbnail);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns one song of the given genre that has a thumbnail. It returns null when no such row
   * exists or when genre is null.
   */
  @Override
  public SongBasicInfoAndArtworkThumbnail findSongWithArtworkByGenre(final String genre) {
    // The six columns and their positions are the same as in findSongWithArtworkByArtist. Only the
    // column in WHERE changes.
    final String _sql = "SELECT songId, fileSource, fileName, fileParentName, path, artworkThumbnail FROM song WHERE genreName = ? AND artworkThumbnail IS NOT NULL LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (genre == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, genre);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final SongBasicInfoAndArtworkThumbnail _result;
      if (_cursor.moveToFirst()) {
        final int _tmpSongId;
        _tmpSongId = _cursor.getInt(0);
        final String _tmpFileSource;
        if (_cursor.isNull(1)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(1);
        }
        final String _tmpFileName;
        if (_cursor.isNull(2)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(2);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(3)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(3);
        }
        final String _tmpPath;
        if (_cursor.isNull(4)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(4);
        }
        final byte[] _tmpArtworkThumbnail;
        if (_cursor.isNull(5)) {
          _tmpArtworkThumbnail = null;
        } else {
          _tmpArtworkThumbnail = _cursor.getBlob(5);
        }
        // The positions used here match the select list: 3 is fileParentName, 4 is path and 5 is
        // the thumbnail.
        _result = new SongBasicInfoAndArtworkThumbnail(_tmpSongId,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtworkThumbnail);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up one song by key whether or not it has a thumbnail. The thumbnail field is null only
   * when the row stores none, and an unknown id returns null.
   */
  @Override
  public SongBasicInfoAndArtworkThumbnail findSongBySongId(final int id) {
    // There is no IS NOT NULL test on artworkThumbnail, unlike the other lookups that return this
    // type, so any row with the key is found.
    final String _sql = "SELECT songId, fileSource, fileName, fileParentName, path, artworkThumbnail FROM song WHERE songId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int id widens to long without loss.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final SongBasicInfoAndArtworkThumbnail _result;
      if (_cursor.moveToFirst()) {
        final int _tmpSongId;
        // The row matched songId = ?, so songId is not NULL here, and the primitive read returns
        // the id that was asked for.
        _tmpSongId = _cursor.getInt(0);
        final String _tmpFileSource;
        if (_cursor.isNull(1)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(1);
        }
        final String _tmpFileName;
        if (_cursor.isNull(2)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(2);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(3)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(3);
        }
        final String _tmpPath;
        if (_cursor.isNull(4)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(4);
        }
        final byte[] _tmpArtworkThumbnail;
        if (_cursor.isNull(5)) {
          _tmpArtworkThumbnail = null;
        } else {
          _tmpArtworkThumbnail = _cursor.getBlob(5);
        }
        _result = new SongBasicInfoAndArtworkThumbnail(_tmpSongId,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtworkThumbnail);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the songId of a row matching both path and fileSource. It returns null when no row
   * matches or when either argument is null. If several rows share the pair, which id is returned
   * is not fixed, because there is no ORDER BY.
   */
  @Override
  public Integer findSongId(final String path, final String fileSource) {
    // Only songId is selected, so the row has a single column at position 0.
    final String _sql = "SELECT songId FROM song WHERE path = ? AND fileSource = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    _argIndex = 2;
    if (fileSource == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileSource);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      if (_cursor.moveToFirst()) {
        // A null check is needed because the return type is a boxed Integer. A NULL songId comes
        // back as null, exactly like no row at all, so callers cannot tell the two apart.
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getInt(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns basic info for every song with the given fileSource, in no set order because the query
   * has no ORDER BY. A null fileSource yields an empty list.
   */
  @Override
  public List<SongBasicInfo> getSongBasicInfosByFileSource(final String fileSource) {
    // There is no LIMIT and no name filter, so every row with this source is returned, including
    // rows with an empty or null name.
    final String _sql = "SELECT songId, fileSource, fileName, fileParentName, path FROM song WHERE fileSource = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (fileSource == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileSource);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<SongBasicInfo> _result = new ArrayList<SongBasicInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SongBasicInfo _item;
        final int _tmpSongId;
        // Read as a primitive int for SongBasicInfo, with no null check.
        _tmpSongId = _cursor.getInt(0);
        final String _tmpFileSource;
        if (_cursor.isNull(1)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(1);
        }
        final String _tmpFileName;
        if (_cursor.isNull(2)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(2);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(3)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(3);
        }
        final String _tmpPath;
        if (_cursor.isNull(4)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(4);
        }
        // SongBasicInfo takes these five values by position in the order selected: id, source,
        // file name, parent name, path.
        _item = new SongBasicInfo(_tmpSongId,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the full row, thumbnail included, for the given key, or null when no row has it. LIMIT
   * 1 caps the result at one row.
   */
  @Override
  public Song findSongDetailsById(final int id) {
    // songId = ? compares the stored key with the int bound below, widened to long.
    final String _sql = "SELECT * FROM song WHERE songId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSongId = CursorUtil.getColumnIndexOrThrow(_cursor, "songId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFileSource = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSource");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFileParentName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileParentName");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfArtistName = CursorUtil.getColumnIndexOrThrow(_cursor, "artistName");
      final int _cursorIndexOfAlbumName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumName");
      final int _cursorIndexOfAlbumArtistName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumArtistName");
      final int _cursorIndexOfGenreName = CursorUtil.getColumnIndexOrThrow(_cursor, "genreName");
      final int _cursorIndexOfDiscNo = CursorUtil.getColumnIndexOrThrow(_cursor, "discNo");
      final int _cursorIndexOfTrackNo = CursorUtil.getColumnIndexOrThrow(_cursor, "trackNo");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfIPodSongIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "iPodSongIdentifier");
      final int _cursorIndexOfArtworkThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "artworkThumbnail");
      final Song _result;
      // The column lookups above run before this check. A renamed column therefore throws even for
      // an id that matches no row.
      if (_cursor.moveToFirst()) {
        final Integer _tmpSongId;
        if (_cursor.isNull(_cursorIndexOfSongId)) {
          _tmpSongId = null;
        } else {
          // This row matched songId = ?, so this null branch is not taken. The boxed read still
          // returns the requested id.
          _tmpSongId = _cursor.getInt(_cursorIndexOfSongId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(_cursorIndexOfFileSource)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(_cursorIndexOfFileSource);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(_cursorIndexOfFileParentName)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(_cursorIndexOfFileParentName);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(_cursorIndexOfArtistName)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(_cursorIndexOfArtistName);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(_cursorIndexOfAlbumName)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(_cursorIndexOfAlbumName);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(_cursorIndexOfAlbumArtistName)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(_cursorIndexOfAlbumArtistName);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(_cursorIndexOfGenreName)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(_cursorIndexOfGenreName);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(_cursorIndexOfDiscNo)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(_cursorIndexOfDiscNo);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(_cursorIndexOfTrackNo)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(_cursorIndexOfTrackNo);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(_cursorIndexOfDuration)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(_cursorIndexOfDuration);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(_cursorIndexOfIPodSongIdentifier)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(_cursorIndexOfIPodSongIdentifier);
        }
        final byte[] _tmpArtworkThumbnail;
        if (_cursor.isNull(_cursorIndexOfArtworkThumbnail)) {
          _tmpArtworkThumbnail = null;
        } else {
          _tmpArtworkThumbnail = _cursor.getBlob(_cursorIndexOfArtworkThumbnail);
        }
        _result = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,_tmpArtworkThumbnail);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same lookup as findSongDetailsById but without the thumbnail column, so the returned Song always
   * has a null thumbnail.
   */
  @Override
  public Song findSongById(final int id) {
    // The same fourteen-column list as the title-sorted song lists, with fixed positions 0 to 13,
    // and LIMIT 1 on the key.
    final String _sql = "SELECT songId, name, fileSource, fileName, fileParentName, path, artistName, albumName, albumArtistName, genreName, discNo, trackNo, duration, iPodSongIdentifier FROM song WHERE songId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Song _result;
      if (_cursor.moveToFirst()) {
        final Integer _tmpSongId;
        if (_cursor.isNull(0)) {
          _tmpSongId = null;
        } else {
          _tmpSongId = _cursor.getInt(0);
        }
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(2)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(2);
        }
        final String _tmpFileName;
        if (_cursor.isNull(3)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(3);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(4)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(4);
        }
        final String _tmpPath;
        if (_cursor.isNull(5)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(5);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(6)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(6);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(7)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(7);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(8)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(8);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(9)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(9);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(10)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(10);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(11)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(11);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(12)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(12);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(13)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(13);
        }
        // The thumbnail argument is null, so a caller needing artwork for one id uses
        // findSongDetailsById or findSongBySongId instead.
        _result = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,null);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the songs of one album name across all album artists, without thumbnails. They are
   * ordered by album artist, then disc, then track, then name, so same-titled albums by different
   * album artists stay apart. A null album artist sorts first.
   */
  @Override
  public List<Song> getSongsByAlbumName(final String album) {
    // discNo and trackNo are stored as text. CAST(... AS INTEGER) makes them sort as numbers, so
    // "1", "2", "10" come out as 1, 2, 10 rather than the text order 1, 10, 2. SQLite casts only
    // the leading digits, so "3/12" sorts as 3 and text with no leading digits sorts as 0. A NULL
    // stays NULL and sorts first.
    final String _sql = "SELECT songId, name, fileSource, fileName, fileParentName, path, artistName, albumName, albumArtistName, genreName, discNo, trackNo, duration, iPodSongIdentifier FROM song WHERE albumName = ? ORDER BY albumArtistName ASC, CAST(discNo AS INTEGER) ASC, CAST(trackNo AS INTEGER) ASC, name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null album binds NULL, and albumName = NULL matches nothing, so the list comes back empty.
    if (album == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, album);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final Integer _tmpSongId;
        if (_cursor.isNull(0)) {
          _tmpSongId = null;
        } else {
          _tmpSongId = _cursor.getInt(0);
        }
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(2)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(2);
        }
        final String _tmpFileName;
        if (_cursor.isNull(3)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(3);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(4)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(4);
        }
        final String _tmpPath;
        if (_cursor.isNull(5)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(5);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(6)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(6);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(7)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(7);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(8)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(8);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(9)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(9);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(10)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(10);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(11)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(11);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(12)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(12);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(13)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(13);
        }
        // Each Song carries its own albumArtistName. A caller can split the result by album
        // artist, since rows arrive grouped that way.
        _item = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,null);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the songs of one album by one album artist, in disc, track and name order, using the
   * same numeric casts as getSongsByAlbumName. A null albumArtistName never matches; getSongsByAlbum
   * covers albums without an album artist.
   */
  @Override
  public List<Song> getSongsByArtistAndAlbum(final String albumName,
      final String albumArtistName) {
    // Example: tracks (disc "2", track "1"), (disc "1", track "10") and (disc "1", track "2") come
    // back as disc 1 track 2, disc 1 track 10, disc 2 track 1.
    final String _sql = "SELECT songId, name, fileSource, fileName, fileParentName, path, artistName, albumName, albumArtistName, genreName, discNo, trackNo, duration, iPodSongIdentifier FROM song WHERE albumName = ? AND albumArtistName = ? ORDER BY CAST(discNo AS INTEGER) ASC, CAST(trackNo AS INTEGER) ASC, name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (albumName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, albumName);
    }
    _argIndex = 2;
    // A null albumArtistName binds NULL, and albumArtistName = NULL is never true, so the list
    // comes back empty.
    if (albumArtistName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, albumArtistName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final Integer _tmpSongId;
        if (_cursor.isNull(0)) {
          _tmpSongId = null;
        } else {
          _tmpSongId = _cursor.getInt(0);
        }
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(2)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(2);
        }
        final String _tmpFileName;
        if (_cursor.isNull(3)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(3);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(4)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(4);
        }
        final String _tmpPath;
        if (_cursor.isNull(5)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(5);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(6)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(6);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(7)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(7);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(8)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(8);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(9)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(9);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(10)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(10);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(11)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(11);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(12)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(12);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(13)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(13);
        }
        _item = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,null);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the songs of the given album name whose albumArtistName IS NULL, in disc, track and
   * name order. Songs of a same-named album that has an album artist are not included.
   */
  @Override
  public List<Song> getSongsByAlbum(final String album) {
    // Example: a track with no disc number and track "5" comes before disc "1" track "1", because
    // CAST of NULL stays NULL and NULL sorts first.
    final String _sql = "SELECT songId, name, fileSource, fileName, fileParentName, path, artistName, albumName, albumArtistName, genreName, discNo, trackNo, duration, iPodSongIdentifier FROM song WHERE albumName = ? AND albumArtistName IS NULL ORDER BY CAST(discNo AS INTEGER) ASC, CAST(trackNo AS INTEGER) ASC, name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (album == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, album);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final Integer _tmpSongId;
        if (_cursor.isNull(0)) {
          _tmpSongId = null;
        } else {
          _tmpSongId = _cursor.getInt(0);
        }
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(2)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(2);
        }
        final String _tmpFileName;
        if (_cursor.isNull(3)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(3);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(4)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(4);
        }
        final String _tmpPath;
        if (_cursor.isNull(5)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(5);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(6)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(6);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(7)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(7);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(8)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(8);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(9)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(9);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(10)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(10);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(11)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(11);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(12)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(12);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(13)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(13);
        }
        _item = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,null);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the songs whose track artist equals the argument, ordered by name ascending, without
   * thumbnails. A null artist yields an empty list.
   */
  @Override
  public List<Song> getSongsByArtist(final String artist) {
    // There is no name <> '' filter here, so songs with an empty or null name are included. Null
    // names sort first, and songs with equal names come back in no set order.
    final String _sql = "SELECT songId, name, fileSource, fileName, fileParentName, path, artistName, albumName, albumArtistName, genreName, discNo, trackNo, duration, iPodSongIdentifier FROM song WHERE artistName = ? ORDER BY name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (artist == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, artist);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final Integer _tmpSongId;
        if (_cursor.isNull(0)) {
          _tmpSongId = null;
        } else {
          _tmpSongId = _cursor.getInt(0);
        }
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(2)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(2);
        }
        final String _tmpFileName;
        if (_cursor.isNull(3)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(3);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(4)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(4);
        }
        final String _tmpPath;
        if (_cursor.isNull(5)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(5);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(6)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(6);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(7)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(7);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(8)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(8);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(9)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(9);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(10)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(10);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(11)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(11);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(12)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(12);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(13)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(13);
        }
        _item = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,null);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the songs whose genreName equals the argument, ordered by name, without thumbnails.
   * The argument is compared with genreName only, not with path or fileParentName.
   */
  @Override
  public List<Song> getSongsByGenre(final String genreName) {
    // As in getSongsByArtist, there is no filter on name, so nameless songs of the genre are
    // included, and null names sort first.
    final String _sql = "SELECT songId, name, fileSource, fileName, fileParentName, path, artistName, albumName, albumArtistName, genreName, discNo, trackNo, duration, iPodSongIdentifier FROM song WHERE genreName = ? ORDER BY name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (genreName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, genreName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final Integer _tmpSongId;
        if (_cursor.isNull(0)) {
          _tmpSongId = null;
        } else {
          _tmpSongId = _cursor.getInt(0);
        }
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(2)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(2);
        }
        final String _tmpFileName;
        if (_cursor.isNull(3)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(3);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(4)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(4);
        }
        final String _tmpPath;
        if (_cursor.isNull(5)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(5);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(6)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(6);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(7)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(7);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(8)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(8);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(9)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(9);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(10)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(10);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(11)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(11);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(12)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(12);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(13)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(13);
        }
        _item = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,null);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the songs whose name contains the given text, ordered by name, without thumbnails. The
   * match is not anchored at the start and does not look at path.
   */
  @Override
  public List<Song> searchSongsByName(final String text) {
    // This is a substring match on the song name, with % wrapped around both sides of the
    // argument. SQLite's LIKE ignores case only for ASCII letters by default, and a % or _ inside
    // the argument acts as a wildcard. An empty string matches every non-null name. A null
    // argument makes the whole pattern NULL, so nothing matches.
    final String _sql = "SELECT songId, name, fileSource, fileName, fileParentName, path, artistName, albumName, albumArtistName, genreName, discNo, trackNo, duration, iPodSongIdentifier FROM song WHERE name LIKE '%' || ? || '%' ORDER BY name ASC";
    // Example: for text "ove" the pattern becomes '%ove%', which matches "Love", "Glove" and
    // "OVER" because ASCII case is ignored.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (text == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, text);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final Integer _tmpSongId;
        if (_cursor.isNull(0)) {
          _tmpSongId = null;
        } else {
          _tmpSongId = _cursor.getInt(0);
        }
        final String _tmpName;
        if (_cursor.isNull(1)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(1);
        }
        final String _tmpFileSource;
        if (_cursor.isNull(2)) {
          _tmpFileSource = null;
        } else {
          _tmpFileSource = _cursor.getString(2);
        }
        final String _tmpFileName;
        if (_cursor.isNull(3)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(3);
        }
        final String _tmpFileParentName;
        if (_cursor.isNull(4)) {
          _tmpFileParentName = null;
        } else {
          _tmpFileParentName = _cursor.getString(4);
        }
        final String _tmpPath;
        if (_cursor.isNull(5)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(5);
        }
        final String _tmpArtistName;
        if (_cursor.isNull(6)) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(6);
        }
        final String _tmpAlbumName;
        if (_cursor.isNull(7)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(7);
        }
        final String _tmpAlbumArtistName;
        if (_cursor.isNull(8)) {
          _tmpAlbumArtistName = null;
        } else {
          _tmpAlbumArtistName = _cursor.getString(8);
        }
        final String _tmpGenreName;
        if (_cursor.isNull(9)) {
          _tmpGenreName = null;
        } else {
          _tmpGenreName = _cursor.getString(9);
        }
        final String _tmpDiscNo;
        if (_cursor.isNull(10)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = _cursor.getString(10);
        }
        final String _tmpTrackNo;
        if (_cursor.isNull(11)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = _cursor.getString(11);
        }
        final Double _tmpDuration;
        if (_cursor.isNull(12)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getDouble(12);
        }
        final String _tmpIPodSongIdentifier;
        if (_cursor.isNull(13)) {
          _tmpIPodSongIdentifier = null;
        } else {
          _tmpIPodSongIdentifier = _cursor.getString(13);
        }
        _item = new Song(_tmpSongId,_tmpName,_tmpFileSource,_tmpFileName,_tmpFileParentName,_tmpPath,_tmpArtistName,_tmpAlbumName,_tmpAlbumArtistName,_tmpGenreName,_tmpDiscNo,_tmpTrackNo,_tmpDuration,_tmpIPodSongIdentifier,null);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The override only adds the transaction; the deleting itself is done by the superclass method
   * reached through invokeSuperDeleteSongsInBatches.
   */
  @Override
  public void deleteSongsInBatches(final List<Integer> songIds) {
    // Runs the superclass implementation inside a transaction.
    __db.beginTransaction();
    // beginTransaction() is called before the try, so endTransaction() in finally runs only after it. setTransactionSuccessful() is reached only when
    // the superclass call returns normally. An exception skips setTransactionSuccessful(), runs endTransaction() and propagates.
    try {
      // The superclass code runs inside this transaction. Writes it makes through this database
      // therefore commit together, or all roll back if it throws.
      invokeSuperDeleteSongsInBatches(this, songIds);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes every song whose songId is in the list, in a single statement. A null list throws
   * NullPointerException at size(). A null element binds NULL, which matches no row.
   */
  @Override
  public void deleteSongs(final List<Integer> songIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // For three ids the SQL becomes "DELETE FROM song WHERE songId IN (?,?,?)", and the loop below
    // binds positions 1 to 3 in list order. The statement is compiled on every call because the
    // number of placeholders depends on the list size. A duplicate id is harmless, since IN
    // matches a row once. A very long list can exceed SQLite's limit on bound parameters.
    _stringBuilder.append("DELETE FROM song WHERE songId IN (");
    // size() is read before the SQL is built. For an empty list appendPlaceholders adds nothing,
    // giving "IN ()", which SQLite accepts as always false. The call then deletes no rows but
    // still opens and commits a transaction.
    final int _inputSize = songIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiling and binding happen before beginTransaction() is called. A failure here therefore never reaches
    // the finally block, and endTransaction() is never called without an beginTransaction() before it.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : songIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        // Each boxed id unboxes and widens to long for bindLong, so ids keep their exact values.
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      // setTransactionSuccessful() is skipped when executeUpdateDelete() throws. endTransaction() runs on both paths, and the exception still
      // propagates.
      _stmt.executeUpdateDelete();
      // This is reached only after executeUpdateDelete returns. Its count of deleted rows is not
      // used, so ids with no matching row pass silently.
      __db.setTransactionSuccessful();
    } finally {
      // Ending here commits the delete when it succeeded. On failure the delete is rolled back,
      // and no row is removed.
      __db.endTransaction();
    }
  }

  /**
   * A private helper is needed because super.deleteSongsInBatches can only be called from an instance
   * method of this class. The static invokeSuperDeleteSongsInBatches reaches the superclass code through
   * it.
   */
  private void superDeleteSongsInBatches(List songIds) {
    super.deleteSongsInBatches(songIds);
  }
}
