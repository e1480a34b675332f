/*
 * Declares the queries a music library store must answer: songs, albums, artists and genres in
 * several sort orders, lookups by id, path, file source or name, and inserts, updates and deletes.
 * Subclasses supply every abstract query, while batched deletion is built here on top of
 * deleteSongs.
 */
package app.library

abstract class MusicLibraryDao {

    abstract fun getAlbumsByGenre(genreName: String): List<Album>

    abstract fun getGenres(): List<Genre>

    abstract fun getGenresSortedByNameDesc(): List<Genre>

    abstract fun getAllSongs(): List<Song>
    abstract fun getSongsSortedByTitle(): List<Song>

    abstract fun getSongsSortedByTitleDesc(): List<Song>

    abstract fun getSongsSortedByAlbum(): List<Song>

    abstract fun getSongsSortedByAlbumDesc(): List<Song>

    abstract fun getSongsSortedByArtist(): List<Song>

    abstract fun getSongsSortedByArtistDesc(): List<Song>

    abstract fun getSongDetailsSortedByTitleDesc(): List<Song>

    abstract fun getSongDetailsSortedByAlbum(): List<Song>

    abstract fun getSongDetailsSortedByAlbumDesc(): List<Song>

    abstract fun getSongDetailsSortedByArtist(): List<Song>

    abstract fun getSongDetailsSortedByArtistDesc(): List<Song>

    abstract fun deleteSongs(songIds: List<Int>)

    /**
     * Walks the ids in consecutive slices and hands each slice to deleteSongs in list order, so no
     * single call gets more than the step size; an empty list makes no calls at all.
     */
    open fun deleteSongsInBatches(songIds: List<Int>) {
        // Deletes the ids in chunks of at most 20
        val step = 20
        var i = 0
        while (i < songIds.size) {
            // Clamps the last slice to the list end: for 45 ids the slices are 0..20, 20..40 and
            // 40..45, giving three deleteSongs calls.
            val endIndex = (i + step).coerceAtMost(songIds.size)
            // subList gives a view of songIds over that range, with the end index exclusive.
            deleteSongs(songIds.subList(i, endIndex))
            // The index advances by the full step even after a short last slice, which ends the
            // loop because i then reaches or passes the size.
            i += step
        }
    }

    abstract fun findSongWithArtworkByArtistAndAlbum(albumName: String, albumArtistName: String): SongBasicInfoAndArtworkThumbnail?

    abstract fun findSongWithArtworkByAlbum(albumName: String): SongBasicInfoAndArtworkThumbnail?

    abstract fun getAlbumsByArtist(artistName: String): List<Album>

    abstract fun findSongWithArtworkByArtist(artistName: String): SongBasicInfoAndArtworkThumbnail?

    abstract fun findSongWithArtworkByGenre(genreName: String): SongBasicInfoAndArtworkThumbnail?

    abstract fun findSongBySongId(songId: Int): SongBasicInfoAndArtworkThumbnail?

    abstract fun findSongId(path: String, fileSource: String): Int?

    abstract fun getSongBasicInfosByFileSource(fileSource: String): List<SongBasicInfo>

    abstract fun findSongDetailsById(songId: Int): Song?

    abstract fun findSongById(songId: Int): Song?

    abstract fun getSongsByAlbumName(albumName: String): List<Song>

    abstract fun getSongsByArtistAndAlbum(albumName: String, albumArtistName: String): List<Song>

    abstract fun getSongsByAlbum(albumName: String): List<Song>

    abstract fun getSongsByArtist(artistName: String): List<Song>

    abstract fun getSongsByGenre(genreName: String): List<Song>

    abstract fun searchSongsByName(name: String): List<Song>

    abstract fun insertSong(song: Song): Long?

    abstract fun updateSong(song: Song)

    abstract fun getAllAlbums(): List<Album>


    abstract fun getAlbumsSortedByNameDesc(): List<Album>

    abstract fun getAlbumsSortedByArtist(): List<Album>

    abstract fun getAlbumsSortedByArtistDesc(): List<Album>

    abstract fun getAllArtists(): List<Artist>

    abstract fun getArtistsSortedByNameDesc(): List<Artist>
}
