package me.tortalor.capricciolib.library.db;

import androidx.room.RoomDatabase;
import app.library.MusicLibraryDao;

public abstract class LibraryDatabase extends RoomDatabase {

    /**
     * Implemented by LibraryDatabase_Impl, which hands out a single shared MusicLibraryDao_Impl.
     * Kotlin callers read it as db.songDao.
     */
    public abstract MusicLibraryDao getSongDao();
}
