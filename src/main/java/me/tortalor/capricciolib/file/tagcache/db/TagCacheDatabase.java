package me.tortalor.capricciolib.file.tagcache.db;

import androidx.room.RoomDatabase;
import app.tagcache.TagCacheDao;

public abstract class TagCacheDatabase extends RoomDatabase {

    /**
     * Implemented by TagCacheDatabase_Impl, which hands out a single shared TagCacheDao_Impl. Kotlin
     * callers read it as database.tagCacheDao.
     */
    public abstract TagCacheDao getTagCacheDao();
}
