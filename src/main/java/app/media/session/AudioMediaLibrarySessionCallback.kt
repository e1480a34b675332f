/*
 * Serves a media2 browse tree to connected controllers and turns their selections and searches
 * into playback. onGetChildren maps fixed path ids such as "/" and "/library" to builder methods,
 * and decodes ids beginning with idPrefix into arrays whose first element names the kind of node.
 * The builders write child ids in that same encoded form, so a browsable child leads back into
 * onGetChildren and a playable child reaches playFromMediaId through onSetMediaUri. The element
 * order each builder writes is the order the decoding side indexes, so the two sides must change
 * together. Apart from the prefix and codec, nothing is kept between calls.
 */
package app.media.session

import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import androidx.media.utils.MediaConstants
import androidx.media2.common.MediaItem
import androidx.media2.common.MediaMetadata
import androidx.media2.session.LibraryResult
import androidx.media2.session.MediaLibraryService.LibraryParams
import androidx.media2.session.MediaLibraryService.MediaLibrarySession
import androidx.media2.session.MediaSession
import androidx.media2.session.SessionResult
import favorite.FavoriteManager
import app.library.Album
import app.library.Song
import app.library.toSongMap
import app.errors.I18nManager
import app.errors.JsonStore
import app.errors.ValueConverter
import file.FileUtil
import file.StorageManager
import playlist.PlaylistRepository
import library.LibraryManager
import library.LibraryUtil
import me.tortalor.capricciolib.audio.AudioPlayer
import me.tortalor.capricciolib.audio.AudioPlaylistItem
import me.tortalor.capricciolib.library.LibraryArtworkContentProvider
import settings.SettingsManager

/**
 * Keeps no cache: each list is rebuilt from LibraryManager, PlaylistRepository, FavoriteManager,
 * StorageManager or FileUtil every time a controller asks for it.
 */
class AudioMediaLibrarySessionCallback : MediaLibrarySession.MediaLibrarySessionCallback() {
    /**
     * Separates encoded ids from the fixed path ids. None of "/", "/library", "/libraryAlbums",
     * "/storages" and the others starts with it, so onGetChildren can test the fixed ids first
     * without a clash. onGetChildren and playFromMediaId both strip the prefix before decoding.
     */
    private val idPrefix = "/e/"

    // Media ids are JSON arrays, encoded as URL-safe Base64
    @Suppress("UNCHECKED_CAST")
    private val codec = object {
        // The array becomes JSON text, then UTF-8 bytes, then Base64 using '-' and '_' instead of
        // '+' and '/' with NO_WRAP, so an id never contains a line break. Every id built here is a
        // fresh encoding of its array, so equal arrays give equal ids.
        fun encode(info: List<Any?>): String {
            return Base64.encodeToString(
                JsonStore.toJsonString(info, true).toByteArray(charset("UTF-8")),
                Base64.URL_SAFE or Base64.NO_WRAP
            )
        }

        // Reverses encode. A string that is not valid Base64 makes Base64.decode throw
        // IllegalArgumentException, and JSON that is not an array fails the cast. A JSON null
        // gives an empty list, and the caller's idParts[0] then throws. Both callers catch
        // Exception, so every one of these cases ends as a failed request, not a crash.
        fun decode(node: String): List<Any?> {
            val str = String(
                Base64.decode(node, Base64.URL_SAFE),
                charset("UTF-8")
            )
            // Runs on every decode, so each browse or play of an encoded id writes the decoded
            // array to the log at error level.
            Log.e(tag, str)
            return JsonStore.parseJson(str) as List<Any?>? ?: emptyList()
        }
    }

    /**
     * Album nodes are browsable and carry the id ["album", albumName, albumArtistName].
     * onGetChildren accepts that tag only when the array has exactly three elements. extras, when
     * given, holds a content-style group title, so browsers that read MediaConstants keys show
     * these albums under one heading. The artwork URI is built from the same name pair.
     */
    private fun createAlbumMetadata(album: Album, extras: Bundle? = null) =
        MediaMetadata.Builder().also { metadataBuilder ->
            if (extras != null) {
                metadataBuilder.setExtras(extras)
            }
            metadataBuilder.putText(
                MediaMetadata.METADATA_KEY_MEDIA_ID,
                idPrefix + codec.encode(listOf("album", album.albumName, album.albumArtistName))
            ).putText(
                MediaMetadata.METADATA_KEY_TITLE,
                album.albumName
            ).putText(
                MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,
                album.albumArtistName
            ).putLong(
                MediaMetadata.METADATA_KEY_BROWSABLE,
                MediaMetadata.BROWSABLE_TYPE_MIXED
            ).putString(
                MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI,
                LibraryArtworkContentProvider.createAlbumArtworkUri(
                    album.albumName,
                    album.albumArtistName
                ).toString()
            )
        }.build()

    /**
     * The caller supplies idParts, and that array decides what playFromMediaId does when the item
     * is chosen. It must start with a tag that playFromMediaId knows and keep the element order
     * that branch indexes. Song items are marked playable and never browsable.
     */
    private fun createSongMetadata(idParts: List<Any?>, song: Song): MediaMetadata {
        val metadataBuilder = MediaMetadata.Builder().putText(
            MediaMetadata.METADATA_KEY_MEDIA_ID,
            idPrefix + codec.encode(idParts)
        ).putText(
            MediaMetadata.METADATA_KEY_TITLE,
            song.name
        ).putText(
            MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,
            LibraryUtil.formatSongSubtitle(song)
        ).putLong(
            MediaMetadata.METADATA_KEY_PLAYABLE, 1L
        )
        // Only songs with a non-null songId get an icon URI. Others show without artwork.
        val songId = song.songId
        if (songId != null) {
            metadataBuilder.putString(
                MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI,
                LibraryArtworkContentProvider.createSongArtworkUri(
                    songId
                ).toString()
            )
        }
        return metadataBuilder.build()
    }

    /**
     * Decodes a playable id and starts playback through the matching start call, passing the
     * values stored in the id. It returns true only when a known tag matched and that call
     * returned without throwing. An unknown tag leaves the when and returns false. Unlike
     * onGetChildren, it does not check array sizes: extra elements are ignored and a short array
     * throws IndexOutOfBoundsException, which the catch turns into false.
     */
    private fun playFromMediaId(mediaId: String): Boolean {
        try {
            val idParts = codec.decode(mediaId.removePrefix(idPrefix))
            when (ValueConverter.toStringOrNull(idParts[0])) {
                "albumSong" -> {
                    // Layout written by getAlbumSongs is [tag, albumName, albumArtistName,
                    // songId]. The album pair becomes a one-entry list and the song id is passed
                    // as the int argument.
                    LibraryUtil.startPlayOrAppendAlbums(
                        listOf(
                            mapOf(
                                "albumName" to ValueConverter.toStringOrNull(idParts[1]),
                                "albumArtistName" to ValueConverter.toStringOrNull(idParts[2])
                            )
                        ),
                        ValueConverter.toInt(idParts[3]),
                        false
                    )
                    return true
                }

                "artistSongsSong" -> {
                    // Layout written by getArtistSongs is [tag, artistName, songId]. The artist
                    // name comes from the song itself, not from the node that was browsed.
                    LibraryUtil.startPlayOrAppendArtists(
                        listOf(
                            mapOf(
                                "artistName" to ValueConverter.toStringOrNull(idParts[1])
                            )
                        ),
                        ValueConverter.toInt(idParts[2]),
                        false
                    )
                    return true
                }

                "genreSongsSong" -> {
                    // Layout written by getGenreSongs is [tag, genreName, songId], again taken
                    // from the song's own genre field.
                    LibraryUtil.startPlayOrAppendGenres(
                        listOf(
                            mapOf(
                                "genreName" to ValueConverter.toStringOrNull(idParts[1])
                            )
                        ),
                        ValueConverter.toInt(idParts[2]),
                        false
                    )
                    return true
                }

                "songsSong" -> {
                    // Layout written by getAllSongs is [tag, songId]. Unlike the branches above,
                    // the first argument is null instead of a one-entry list.
                    LibraryUtil.startPlayOrAppendSongs(
                        null, ValueConverter.toInt(idParts[1]), false
                    )
                    return  true
                }

                "folderFile" -> {
                    // Layout written by getFolderChildren is [tag, source, sourceIdentifier, path,
                    // fileId, folderName, childName]. Elements 1 to 5 describe the parent folder
                    // and go into one file info. Element 6, the chosen file's name, is passed on
                    // its own. So a file id holds its folder plus a name, not the file's own path.
                    FileUtil.startPlayOrAppendDirectoryItemsJob(
                        listOf(
                            FileUtil.createFileInfo(
                                true,
                                ValueConverter.toStringOrNull(idParts[1]),
                                ValueConverter.toStringOrNull(idParts[2]),
                                ValueConverter.toStringOrNull(idParts[3]),
                                ValueConverter.toStringOrNull(idParts[4]),
                                ValueConverter.toStringOrNull(idParts[5])
                            )
                        ),
                        true,
                        false,
                        null,
                        ValueConverter.toStringOrNull(idParts[6]),
                        false
                    )
                    return true
                }

                "userPlaylistItem" -> {
                    // Layout written by getUserPlaylistItems is [tag, playlistId, playlistItemId].
                    // Both are converted with toInt.
                    FileUtil.startPlayOrAppendPlaylistItemsJob(
                        null,
                        ValueConverter.toInt(idParts[1]),
                        ValueConverter.toInt(idParts[2]),
                        false
                    )
                    return true
                }

                "urlStreamingItem" -> {
                    // Layout written by getUrlStreamingItems is [tag, index]. Only the list
                    // position is stored, so the id points at whatever entry holds that position
                    // when it is played.
                    FileUtil.startPlayOrAppendUrlStreamingItemsJob(
                        ValueConverter.toInt(idParts[1]), null, false
                    )
                    return true
                }
            }
        } catch (e: Exception) {
            // Decode errors, casts and out-of-range indexes all land here, and the method then
            // returns false.
            e.printStackTrace()
        }
        return false
    }

    override fun onSetMediaUri(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        uri: Uri,
        extra: Bundle?
    ): Int {
        try {
            val uriStr = uri.toString()
            if (uriStr.startsWith("androidx://media2-session/playFromMediaId?")) {
                // A missing id parameter throws, which is caught and reported as NOT_SUPPORTED. An
                // id that is present but undecodable or has an unknown tag makes playFromMediaId
                // return false, giving BAD_VALUE.
                return if (playFromMediaId(uri.getQueryParameter("id") ?: throw Exception())) SessionResult.RESULT_SUCCESS
                else SessionResult.RESULT_ERROR_BAD_VALUE
            } else if (uriStr.startsWith("androidx://media2-session/playFromSearch?")) {
                // Returns playFromSearch's own result code. The query parameter may be absent,
                // giving null, and playFromSearch handles that case itself.
                return playFromSearch(uri.getQueryParameter("query"), extra)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return SessionResult.RESULT_ERROR_NOT_SUPPORTED
    }

    /**
     * 媒体库界面的入口
     */
    private fun getRootItems(): LibraryResult {
        // The ids "/library" and "/storages" are matched literally in onGetChildren. If
        // I18nManager.translate returns null, the English title is used. These two items carry no
        // extras, so they get no group title or style hint.
        return LibraryResult(
            LibraryResult.RESULT_SUCCESS,
            ArrayList<MediaItem>().apply {
                add(
                    MediaItem.Builder().setMetadata(
                        MediaMetadata.Builder().putText(
                            MediaMetadata.METADATA_KEY_MEDIA_ID,
                            "/library"
                        ).putString(
                            MediaMetadata.METADATA_KEY_TITLE,
                            I18nManager.translate("explorer.library") ?: "Library"
                        ).putLong(
                            MediaMetadata.METADATA_KEY_BROWSABLE,
                            MediaMetadata.BROWSABLE_TYPE_MIXED
                        ).build()
                    ).build()
                )
                add(
                    MediaItem.Builder().setMetadata(
                        MediaMetadata.Builder().putText(
                            MediaMetadata.METADATA_KEY_MEDIA_ID,
                            "/storages"
                        ).putString(
                            MediaMetadata.METADATA_KEY_TITLE,
                            I18nManager.translate("common.storages") ?: "Storages"
                        ).putLong(
                            MediaMetadata.METADATA_KEY_BROWSABLE,
                            MediaMetadata.BROWSABLE_TYPE_MIXED
                        ).build()
                    ).build()
                )
            },
            null
        )
    }

    /**
     * 点击“本地音乐”分类
     */
    private fun getLibraryCategories(): LibraryResult {
        // Builds the library categories: four under the "Library" group title, then two under the
        // "Playlists" group title. Each category with a view-style setting starts from its own
        // copy of contentStyleExtras. The style int put for one category therefore never carries
        // into the next, since Bundle(Bundle) copies the mappings.
        return LibraryResult(
            LibraryResult.RESULT_SUCCESS,
            ArrayList<MediaItem>().apply {
                val contentStyleExtras = Bundle().apply {
                    putString(
                        MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_GROUP_TITLE,
                        I18nManager.translate("explorer.library") ?: "Library"
                    )
                }
                var itemExtras = Bundle(contentStyleExtras)
                // The setting chooses list or grid styling for this category's children. A null
                // value counts as "list". Any other value falls through the when and leaves the
                // style key unset, so only the group title is sent.
                when (ValueConverter.toStringOrNull(SettingsManager.getValue("basic", "viewStyleAlbums")) ?: "list") {
                    "list" -> {
                        itemExtras.putInt(
                            MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_BROWSABLE,
                            MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM
                        )
                    }

                    "grid" -> {
                        itemExtras.putInt(
                            MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_BROWSABLE,
                            MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM
                        )
                    }
                }
                // Its browsable type is ALBUMS, while the id "/libraryAlbums" is what
                // onGetChildren routes to getAlbums.
                add(
                    MediaItem.Builder().setMetadata(
                        MediaMetadata.Builder().setExtras(itemExtras)
                            .putText(
                                MediaMetadata.METADATA_KEY_MEDIA_ID,
                                "/libraryAlbums"
                            )
                            .putString(
                                MediaMetadata.METADATA_KEY_TITLE,
                                I18nManager.translate("explorer.albums") ?: "Albums"
                            )
                            .putLong(
                                MediaMetadata.METADATA_KEY_BROWSABLE,
                                MediaMetadata.BROWSABLE_TYPE_ALBUMS
                            ).build()
                    ).build()
                )

                // A fresh copy replaces the albums bundle, which has already been handed to the
                // builder above.
                itemExtras = Bundle(contentStyleExtras)
                when (ValueConverter.toStringOrNull(SettingsManager.getValue("basic", "viewStyleArtists")) ?: "list") {
                    "list" -> {
                        itemExtras.putInt(
                            MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_BROWSABLE,
                            MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM
                        )
                    }

                    "grid" -> {
                        itemExtras.putInt(
                            MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_BROWSABLE,
                            MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM
                        )
                    }
                }
                add(
                    MediaItem.Builder().setMetadata(
                        MediaMetadata.Builder().setExtras(itemExtras)
                            .putText(
                                MediaMetadata.METADATA_KEY_MEDIA_ID,
                                "/libraryArtists"
                            )
                            .putString(
                                MediaMetadata.METADATA_KEY_TITLE,
                                I18nManager.translate("explorer.artists") ?: "Artists"
                            )
                            .putLong(
                                MediaMetadata.METADATA_KEY_BROWSABLE,
                                MediaMetadata.BROWSABLE_TYPE_ARTISTS
                            ).build()
                    ).build()
                )

                itemExtras = Bundle(contentStyleExtras)
                when (ValueConverter.toStringOrNull(SettingsManager.getValue("basic", "viewStyleGenres")) ?: "list") {
                    "list" -> {
                        itemExtras.putInt(
                            MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_BROWSABLE,
                            MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM
                        )
                    }

                    "grid" -> {
                        itemExtras.putInt(
                            MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_BROWSABLE,
                            MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM
                        )
                    }
                }
                add(
                    MediaItem.Builder().setMetadata(
                        MediaMetadata.Builder().setExtras(itemExtras)
                            .putText(
                                MediaMetadata.METADATA_KEY_MEDIA_ID,
                                "/libraryGenres"
                            )
                            .putString(
                                MediaMetadata.METADATA_KEY_TITLE,
                                I18nManager.translate("explorer.genres") ?: "Genres"
                            )
                            .putLong(
                                MediaMetadata.METADATA_KEY_BROWSABLE,
                                MediaMetadata.BROWSABLE_TYPE_GENRES
                            ).build()
                    ).build()
                )

                itemExtras = Bundle(contentStyleExtras)
                when (ValueConverter.toStringOrNull(SettingsManager.getValue("basic", "viewStyleSongs")) ?: "list") {
                    "list" -> {
                        itemExtras.putInt(
                            MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_BROWSABLE,
                            MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM
                        )
                    }

                    "grid" -> {
                        itemExtras.putInt(
                            MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_BROWSABLE,
                            MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM
                        )
                    }
                }
                add(
                    MediaItem.Builder().setMetadata(
                        MediaMetadata.Builder().setExtras(itemExtras)
                            .putText(
                                MediaMetadata.METADATA_KEY_MEDIA_ID,
                                "/librarySongs"
                            )
                            .putString(
                                MediaMetadata.METADATA_KEY_TITLE,
                                I18nManager.translate("explorer.allSongs") ?: "All Songs"
                            )
                            .putLong(
                                MediaMetadata.METADATA_KEY_BROWSABLE,
                                MediaMetadata.BROWSABLE_TYPE_TITLES
                            ).build()
                    ).build()
                )

                // Not copied from contentStyleExtras, so the playlist categories carry a different
                // group title and no style hint. The same Bundle goes to both items below and is
                // not changed after being built.
                itemExtras = Bundle().apply {
                    putString(
                        MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_GROUP_TITLE,
                        I18nManager.translate("explorer.playlists") ?: "Playlists"
                    )
                }
                add(
                    MediaItem.Builder().setMetadata(
                        MediaMetadata.Builder().setExtras(itemExtras)
                            .putText(
                                MediaMetadata.METADATA_KEY_MEDIA_ID,
                                "/userPlaylists"
                            )
                            .putString(
                                MediaMetadata.METADATA_KEY_TITLE,
                                I18nManager.translate("explorer.capriccioPlaylists")
                                    ?: "Capriccio Playlists"
                            )
                            .putLong(
                                MediaMetadata.METADATA_KEY_BROWSABLE,
                                MediaMetadata.BROWSABLE_TYPE_PLAYLISTS
                            ).build()
                    ).build()
                )
                add(
                    MediaItem.Builder().setMetadata(
                        MediaMetadata.Builder().setExtras(itemExtras)
                            .putText(
                                MediaMetadata.METADATA_KEY_MEDIA_ID,
                                "/urlStreamingList"
                            )
                            .putString(
                                MediaMetadata.METADATA_KEY_TITLE,
                                I18nManager.translate("explorer.urlStreamingList")
                                    ?: "URL Streaming List"
                            )
                            .putLong(
                                MediaMetadata.METADATA_KEY_BROWSABLE,
                                MediaMetadata.BROWSABLE_TYPE_MIXED
                            ).build()
                    ).build()
                )
            },
            null
        )
    }

    /**
     * 点击具体专辑
     */
    private fun getAlbumSongs(
        albumName: String?,
        albumArtistName: String?
    ): LibraryResult {
        // A null albumName becomes "" for the lookup, while albumArtistName is passed through,
        // possibly null. Each song's id is built from the song's own album fields rather than from
        // the arguments, so playback uses the album recorded on the song.
        return LibraryResult(
            LibraryResult.RESULT_SUCCESS,
            ArrayList<MediaItem>().apply {
                for (o in LibraryManager.getAlbumSongs(albumName ?: "", albumArtistName)) {
                    add(
                        MediaItem.Builder().setMetadata(
                            createSongMetadata(
                                listOf("albumSong", o.albumName, o.albumArtistName, o.songId),
                                o
                            )
                        ).build()
                    )
                }
            },
            null
        )
    }

    /**
     * One browsable node per album, without extras. Choosing one returns to onGetChildren as a
     * three-element "album" id.
     */
    private fun getAlbums() = LibraryResult(
        LibraryResult.RESULT_SUCCESS,
        ArrayList<MediaItem>().apply {
            for (o in LibraryManager.getAlbums()) {
                add(MediaItem.Builder().setMetadata(createAlbumMetadata(o)).build())
            }
        },
        null
    )

    /**
     * Artist ids are ["artist", artistName], two elements, which matches the size check in
     * onGetChildren. The artist name is also the key for the artwork URI.
     */
    private fun getArtists(): LibraryResult {
        return LibraryResult(
            LibraryResult.RESULT_SUCCESS,
            ArrayList<MediaItem>().apply {
                for (o in LibraryManager.getArtists()) {
                    add(
                        MediaItem.Builder().setMetadata(
                            MediaMetadata.Builder().putText(
                                MediaMetadata.METADATA_KEY_MEDIA_ID,
                                idPrefix + codec.encode(listOf("artist", o.artistName))
                            ).putText(
                                MediaMetadata.METADATA_KEY_TITLE,
                                o.artistName
                            ).putLong(
                                MediaMetadata.METADATA_KEY_BROWSABLE,
                                MediaMetadata.BROWSABLE_TYPE_MIXED
                            ).putString(
                                MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI,
                                LibraryArtworkContentProvider.createArtistArtworkUri(o.artistName)
                                    .toString()
                            ).build()
                        ).build()
                    )
                }
            },
            null
        )
    }

    /**
     * The first child is an "All Songs" node whose id ["artistSongs", artistName] leads to
     * getArtistSongs. The artist's albums follow, all sharing one group-title Bundle. A null
     * artistName stays in the id as JSON null but becomes "" for the album lookup.
     */
    private fun getArtistChildren(artistName: String?): LibraryResult {
        return LibraryResult(
            LibraryResult.RESULT_SUCCESS,
            ArrayList<MediaItem>().apply {
                add(
                    MediaItem.Builder().setMetadata(
                        MediaMetadata.Builder().putText(
                            MediaMetadata.METADATA_KEY_MEDIA_ID,
                            idPrefix + codec.encode(listOf("artistSongs", artistName))
                        ).putString(
                            MediaMetadata.METADATA_KEY_TITLE,
                            I18nManager.translate("explorer.allSongs") ?: "All Songs"
                        ).putLong(
                            MediaMetadata.METADATA_KEY_BROWSABLE,
                            MediaMetadata.BROWSABLE_TYPE_TITLES
                        ).build()
                    ).build()
                )

                val contentStyleExtras = Bundle().apply {
                    putString(
                        MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_GROUP_TITLE,
                        I18nManager.translate("explorer.albums") ?: "Albums"
                    )
                }
                for (o in LibraryManager.getArtistAlbums(artistName ?: "")) {
                    add(
                        MediaItem.Builder()
                            .setMetadata(createAlbumMetadata(o, contentStyleExtras)).build()
                    )
                }
            },
            null
        )
    }

    /**
     * Lists the artist's songs as playable items. A null name is looked up as "".
     */
    private fun getArtistSongs(artistName: String?): LibraryResult {
        return LibraryResult(
            LibraryResult.RESULT_SUCCESS,
            ArrayList<MediaItem>().apply {
                for (o in LibraryManager.getArtistSongs(artistName ?: "")) {
                    add(
                        MediaItem.Builder().setMetadata(
                            createSongMetadata(
                                listOf("artistSongsSong", o.artistName, o.songId),
                                o
                            )
                        ).build()
                    )
                }
            },
            null
        )
    }

    /**
     * Genre ids are ["genre", genreName], two elements, which getGenreChildren receives. The genre
     * name is also the key for the artwork URI.
     */
    private fun getGenres(): LibraryResult {
        return LibraryResult(
            LibraryResult.RESULT_SUCCESS,
            ArrayList<MediaItem>().apply {
                for (o in LibraryManager.getGenres()) {
                    add(
                        MediaItem.Builder().setMetadata(
                            MediaMetadata.Builder().putText(
                                MediaMetadata.METADATA_KEY_MEDIA_ID,
                                idPrefix + codec.encode(listOf("genre", o.genreName))
                            ).putText(
                                MediaMetadata.METADATA_KEY_TITLE,
                                o.genreName
                            ).putLong(
                                MediaMetadata.METADATA_KEY_BROWSABLE,
                                MediaMetadata.BROWSABLE_TYPE_MIXED
                            ).putString(
                                MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI,
                                LibraryArtworkContentProvider.createGenreArtworkUri(o.genreName)
                                    .toString()
                            ).build()
                        ).build()
                    )
                }
            },
            null
        )
    }

    /**
     * Same shape as getArtistChildren: an "All Songs" node with id ["genreSongs", genreName], then
     * the genre's albums under one shared group title. A null name is looked up as "".
     */
    private fun getGenreChildren(genreName: String?): LibraryResult {
        return LibraryResult(
            LibraryResult.RESULT_SUCCESS,
            ArrayList<MediaItem>().apply {
                add(
                    MediaItem.Builder().setMetadata(
                        MediaMetadata.Builder().putText(
                            MediaMetadata.METADATA_KEY_MEDIA_ID,
                            idPrefix + codec.encode(listOf("genreSongs", genreName))
                        ).putString(
                            MediaMetadata.METADATA_KEY_TITLE,
                            I18nManager.translate("explorer.allSongs") ?: "All Songs"
                        ).putLong(
                            MediaMetadata.METADATA_KEY_BROWSABLE,
                            MediaMetadata.BROWSABLE_TYPE_TITLES
                        ).build()
                    ).build()
                )

                val contentStyleExtras = Bundle().apply {
                    putString(
                        MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_GROUP_TITLE,
                        I18nManager.translate("explorer.albums") ?: "Albums"
                    )
                }
                for (o in LibraryManager.getGenreAlbums(genreName ?: "")) {
                    add(
                        MediaItem.Builder()
                            .setMetadata(createAlbumMetadata(o, contentStyleExtras)).build()
                    )
                }
            },
            null
        )
    }

    /**
     * Lists the genre's songs as playable items. Each id takes the genre from the song itself, not
     * from genreName.
     */
    private fun getGenreSongs(genreName: String?): LibraryResult {
        return LibraryResult(
            LibraryResult.RESULT_SUCCESS,
            ArrayList<MediaItem>().apply {
                for (o in LibraryManager.getGenreSongs(genreName ?: "")) {
                    add(
                        MediaItem.Builder().setMetadata(
                            createSongMetadata(
                                listOf("genreSongsSong", o.genreName, o.songId),
                                o
                            )
                        ).build()
                    )
                }
            },
            null
        )
    }

    /**
     * Every library song, each with the id ["songsSong", songId]. playFromMediaId uses only the
     * song id for these.
     */
    private fun getAllSongs() = LibraryResult(
        LibraryResult.RESULT_SUCCESS,
        ArrayList<MediaItem>().apply {
            for (o in LibraryManager.getSongs()) {
                add(
                    MediaItem.Builder().setMetadata(
                        createSongMetadata(
                            listOf("songsSong", o.songId),
                            o
                        )
                    ).build()
                )
            }
        },
        null
    )

    /**
     * 点击“Capricco Playlists”分类
     */
    private fun getUserPlaylists() = LibraryResult(
        LibraryResult.RESULT_SUCCESS,
        ArrayList<MediaItem>().apply {
            // Each playlist is browsable with the id ["userPlaylist", id]. No artwork URI is set
            // for playlists.
            for (o in PlaylistRepository.getPlaylists()) {
                add(
                    MediaItem.Builder().setMetadata(
                        MediaMetadata.Builder().putText(
                            MediaMetadata.METADATA_KEY_MEDIA_ID,
                            idPrefix + codec.encode(listOf("userPlaylist", o.id))
                        ).putText(
                            MediaMetadata.METADATA_KEY_TITLE,
                            o.name
                        ).putLong(
                            MediaMetadata.METADATA_KEY_BROWSABLE,
                            MediaMetadata.BROWSABLE_TYPE_MIXED
                        ).build()
                    ).build()
                )
            }
        },
        null
    )

    /**
     * Each repository entry is a map. Its "playlistInfo" map, or an empty map when it is absent,
     * goes through AudioPlaylistItem.toMediaMetadata to give the base metadata. The builder then
     * overwrites the media id with the encoded ["userPlaylistItem", playlistId, playlistItemId]
     * and marks the item playable, so the stored fields stay while selection goes through this
     * class's codec.
     */
    @Suppress("UNCHECKED_CAST")
    private fun getUserPlaylistItems(playlistId: Int?) = LibraryResult(
        LibraryResult.RESULT_SUCCESS,
        ArrayList<MediaItem>().apply {
            // A null playlistId gives a successful but empty list rather than an error.
            if (playlistId != null) {
                for (o in PlaylistRepository.getPlaylistItems(playlistId)) {
                    add(
                        MediaItem.Builder().setMetadata(
                            MediaMetadata.Builder(
                                AudioPlaylistItem(o["playlistInfo"] as Map<String, Any?>? ?: emptyMap())
                                    .toMediaMetadata()
                            ).putText(
                                MediaMetadata.METADATA_KEY_MEDIA_ID,
                                idPrefix + codec.encode(
                                    listOf(
                                        "userPlaylistItem",
                                        o["playlistId"],
                                        o["playlistItemId"]
                                    )
                                )
                            ).putLong(
                                MediaMetadata.METADATA_KEY_PLAYABLE,
                                1L
                            ).build()
                        ).build()
                    )
                }
            }
        },
        null
    )

    /**
     * 点击“URL Streaming List”分类
     */
    private fun getUrlStreamingItems() = LibraryResult(
        LibraryResult.RESULT_SUCCESS,
        ArrayList<MediaItem>().apply {
            // The position i is the only identity written into the id, so it matches the entry
            // only while the list keeps the same order. The title is the entry's "name" value
            // converted to a string, possibly null. These items are playable only.
            for ((i, o) in StorageManager.getStorageList().withIndex()) {
                add(
                    MediaItem.Builder().setMetadata(
                            MediaMetadata.Builder().putText(
                                MediaMetadata.METADATA_KEY_MEDIA_ID,
                                idPrefix + codec.encode(listOf("urlStreamingItem", i))
                            ).putText(
                                MediaMetadata.METADATA_KEY_TITLE,
                                ValueConverter.toStringOrNull(o["name"])
                            ).putLong(
                                MediaMetadata.METADATA_KEY_PLAYABLE,
                                1L
                            )
                        .build()
                        ).build()
                )
            }
        },
        null
    )

    /**
     * 点击“Storages”分类，列出收藏的文件夹
     */
    private fun getFolderFavorites(): LibraryResult {
        // Each favorite becomes a browsable ["folder", source, sourceIdentifier, path, fileId,
        // name] node. That is six elements, the exact size onGetChildren requires for "folder".
        // All items share one group-title Bundle.
        return LibraryResult(
            LibraryResult.RESULT_SUCCESS,
            ArrayList<MediaItem>().apply {
                val contentStyleExtras = Bundle().apply {
                    putString(
                        MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_GROUP_TITLE,
                        I18nManager.translate("explorer.folderFavorites") ?: "Folder Favorites"
                    )
                }

                for (o in FavoriteManager.getFavorites()) {
                    add(
                        MediaItem.Builder().setMetadata(
                            MediaMetadata.Builder()
                                .setExtras(contentStyleExtras)
                                .putText(
                                    MediaMetadata.METADATA_KEY_MEDIA_ID,
                                    idPrefix + codec.encode(
                                        listOf(
                                            "folder",
                                            o.source,
                                            o.sourceIdentifier,
                                            o.path,
                                            o.fileId,
                                            o.name
                                        )
                                    )
                                ).putString(
                                    MediaMetadata.METADATA_KEY_TITLE,
                                    o.name
                                ).putLong(
                                    MediaMetadata.METADATA_KEY_BROWSABLE,
                                    MediaMetadata.BROWSABLE_TYPE_MIXED
                                ).build()
                        ).build()
                    )
                }
            },
            null
        )
    }

    /**
     * 点击“Folder Favorites”分类的文件夹收藏项目
     * 点击文件夹的时候
     */
    private fun getFolderChildren(
        source: String?,
        sourceIdentifier: String?,
        path: String?,
        fileId: String?,
        folderName: String?
    ): LibraryResult {
        // Rebuilds the folder from its five identifying strings. If FileUtil cannot build it, or
        // the listing returns null, the result is a successful empty list rather than an error.
        return LibraryResult(
            LibraryResult.RESULT_SUCCESS,
            ArrayList<MediaItem>().apply {
                val file = FileUtil.createFileFromParams(
                    true,
                    source,
                    sourceIdentifier,
                    path,
                    fileId
                )

                if (file != null) {
                    for (o in FileUtil.listFilesBlocking(file, true, true, true, true) ?: emptyList()) {
                        // A missing or unconvertible IsDirectory value counts as false, so such
                        // entries are listed as playable files.
                        val childIsDirectory =
                            ValueConverter.toBoolean(o[FileUtil.InfoKey.IsDirectory.value]) ?: false
                        val childSource = ValueConverter.toStringOrNull(o[FileUtil.InfoKey.Source.value])
                        val childSourceIdentifier =
                            ValueConverter.toStringOrNull(o[FileUtil.InfoKey.SourceIdentifier.value])
                        val childPath = ValueConverter.toStringOrNull(o[FileUtil.InfoKey.Path.value])
                        val childFileId = ValueConverter.toStringOrNull(o[FileUtil.InfoKey.FileId.value])
                        val childName = ValueConverter.toStringOrNull(o[FileUtil.InfoKey.Name.value])
                        // Subfolders carry their own coordinates, so browsing one re-enters this
                        // method one level deeper. Files carry the parent folder's five fields
                        // plus their own name. This is the seven-element "folderFile" layout that
                        // playFromMediaId indexes.
                        if (childIsDirectory) {
                            add(
                                MediaItem.Builder().setMetadata(
                                    MediaMetadata.Builder().putText(
                                        MediaMetadata.METADATA_KEY_MEDIA_ID,
                                        idPrefix + codec.encode(
                                            listOf(
                                                "folder",
                                                childSource,
                                                childSourceIdentifier,
                                                childPath,
                                                childFileId,
                                                childName
                                            )
                                        )
                                    ).putString(
                                        MediaMetadata.METADATA_KEY_TITLE,
                                        childName
                                    ).putLong(
                                        MediaMetadata.METADATA_KEY_BROWSABLE,
                                        MediaMetadata.BROWSABLE_TYPE_MIXED
                                    ).build()
                                ).build()
                            )
                        } else {
                            add(
                                MediaItem.Builder().setMetadata(
                                    MediaMetadata.Builder().putText(
                                        MediaMetadata.METADATA_KEY_MEDIA_ID,
                                        idPrefix + codec.encode(
                                            listOf(
                                                "folderFile",
                                                source,
                                                sourceIdentifier,
                                                path,
                                                fileId,
                                                folderName,
                                                childName
                                            )
                                        )
                                    ).putString(
                                        MediaMetadata.METADATA_KEY_TITLE,
                                        childName
                                    ).putLong(
                                        MediaMetadata.METADATA_KEY_PLAYABLE,
                                        1L
                                    ).build()
                                ).build()
                            )
                        }
                    }
                }
            },
            null
        )
    }

    /**
     * Builds the song list in priority order. First comes the artist, genre or album named by the
     * focus extra. Only if that yields nothing is the free-text query searched. If any songs are
     * found, they start as one list. If none are found and the query is empty, the player is told
     * to play instead. A non-empty query with no match returns NOT_SUPPORTED.
     */
    private fun playFromSearch(query: String?, extras: Bundle?): Int {
        try {
            var songs = ArrayList<Map<String, Any?>>()
            when (extras?.getString(MediaStore.EXTRA_MEDIA_FOCUS)) {
                MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE -> {
                    // If the focus names artists but the artist extra is missing, this throws, and
                    // the request returns NOT_SUPPORTED without trying the query. The genre and
                    // album branches behave the same way.
                    val artistName = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST)
                        ?: throw Exception()
                    Log.e(tag, "playFromSearch artist $artistName")
                    for (o in LibraryManager.getArtistSongs(artistName)) {
                        songs.add(o.toSongMap())
                    }
                }

                MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE -> {
                    val genreName = extras.getString(MediaStore.EXTRA_MEDIA_GENRE)
                        ?: throw Exception()
                    Log.e(tag, "playFromSearch genre $genreName")
                    for (o in LibraryManager.getGenreSongs(genreName)) {
                        songs.add(o.toSongMap())
                    }
                }

                MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE -> {
                    val albumName = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM)
                        ?: throw Exception()
                    Log.e(tag, "playFromSearch album $albumName")
                    for (o in LibraryManager.getAlbumSongs(albumName)) {
                        songs.add(o.toSongMap())
                    }
                }
            }
            // Also reached when extras are null or the focus value is absent or unknown, since
            // then no branch above added anything.
            if (songs.isEmpty() && !query.isNullOrEmpty()) {
                Log.e(tag, "playFromSearch query $query")
                for (o in LibraryManager.searchSongs(query)) {
                    songs.add(o.toSongMap())
                }
            }
            if (songs.isNotEmpty()) {
                // All matched songs go in one call in the order found, e.g. an artist's songs, or
                // the search results when the focus lookup found none.
                LibraryUtil.startPlayOrAppendSongs(songs, null, false, null)
                return SessionResult.RESULT_SUCCESS
            } else if (query.isNullOrEmpty()) {
                // Reached only when nothing was found and there was no query, so an empty search
                // resumes playback and reports success.
                AudioPlayer.play(false)
                return SessionResult.RESULT_SUCCESS
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return SessionResult.RESULT_ERROR_NOT_SUPPORTED
    }

    /**
     * The root id "/" is what onGetChildren routes to getRootItems. params are ignored, so every
     * controller gets the same root.
     */
    override fun onGetLibraryRoot(
        session: MediaLibrarySession,
        controller: MediaSession.ControllerInfo,
        params: LibraryParams?
    ): LibraryResult {
        return LibraryResult(
            LibraryResult.RESULT_SUCCESS,
            MediaItem.Builder()
                .setMetadata(
                    MediaMetadata.Builder().putText(
                        MediaMetadata.METADATA_KEY_MEDIA_ID,
                        "/"
                    ).build()
                ).build(),
            null
        )
    }

    /**
     * page and pageSize are not applied: each builder returns its full list every time. Fixed ids
     * are checked first. Only ids starting with idPrefix are decoded, and each tag must also have
     * the element count its builder writes. For example, ["album", name, artist] must have size 3.
     * Any other shape, any decode failure and any unknown id falls through to the default
     * implementation.
     */
    override fun onGetChildren(
        session: MediaLibrarySession,
        controller: MediaSession.ControllerInfo,
        parentId: String,
        page: Int,
        pageSize: Int,
        params: LibraryParams?
    ): LibraryResult {
        if (parentId == "/") {
            return getRootItems()
        } else if (parentId == "/library") {
            return getLibraryCategories()
        } else if (parentId == "/libraryAlbums") {
            return getAlbums()
        } else if (parentId == "/libraryArtists") {
            return getArtists()
        } else if (parentId == "/libraryGenres") {
            return getGenres()
        } else if (parentId == "/librarySongs") {
            return getAllSongs()
        } else if (parentId == "/userPlaylists") {
            return getUserPlaylists()
        } else if (parentId == "/urlStreamingList") {
            return getUrlStreamingItems()
        } else if (parentId == "/storages") {
            return getFolderFavorites()
        } else if (parentId.startsWith(idPrefix)) {
            try {
                // Any exception from decoding, or from reading idParts[0] on an empty array, is
                // caught below, and the request then goes to the super call.
                val idParts = codec.decode(parentId.removePrefix(idPrefix))
                when {
                    ValueConverter.toStringOrNull(idParts[0]) == "album" && idParts.size == 3 -> {
                        return getAlbumSongs(
                            ValueConverter.toStringOrNull(idParts[1]),
                            ValueConverter.toStringOrNull(idParts[2])
                        )
                    }

                    ValueConverter.toStringOrNull(idParts[0]) == "artist" && idParts.size == 2 -> {
                        return getArtistChildren(
                            ValueConverter.toStringOrNull(idParts[1])
                        )
                    }

                    ValueConverter.toStringOrNull(idParts[0]) == "artistSongs" && idParts.size == 2 -> {
                        return getArtistSongs(
                            ValueConverter.toStringOrNull(idParts[1])
                        )
                    }

                    ValueConverter.toStringOrNull(idParts[0]) == "genre" && idParts.size == 2 -> {
                        return getGenreChildren(
                            ValueConverter.toStringOrNull(idParts[1])
                        )
                    }

                    ValueConverter.toStringOrNull(idParts[0]) == "genreSongs" && idParts.size == 2 -> {
                        return getGenreSongs(
                            ValueConverter.toStringOrNull(idParts[1])
                        )
                    }

                    // A null returned by toInt is passed on, and getUserPlaylistItems answers it
                    // with an empty list.
                    ValueConverter.toStringOrNull(idParts[0]) == "userPlaylist" && idParts.size == 2 -> {
                        return getUserPlaylistItems(
                            ValueConverter.toInt(idParts[1])
                        )
                    }

                    ValueConverter.toStringOrNull(idParts[0]) == "folder" && idParts.size == 6 -> {
                        return getFolderChildren(
                            ValueConverter.toStringOrNull(idParts[1]),
                            ValueConverter.toStringOrNull(idParts[2]),
                            ValueConverter.toStringOrNull(idParts[3]),
                            ValueConverter.toStringOrNull(idParts[4]),
                            ValueConverter.toStringOrNull(idParts[5])
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return super.onGetChildren(session, controller, parentId, page, pageSize, params)
    }

    companion object {
        /**
         * Used by codec.decode and playFromSearch. At 19 characters it stays within Android's
         * 23-character limit for log tags on older API levels.
         */
        private const val tag = "AudioMediaLibSessCb"
    }
}
