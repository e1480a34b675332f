package me.tortalor.capricciolib.file.cache.db;

import androidx.room.RoomDatabase;
import app.cache.CacheDao;

public abstract class NetworkFileCacheDatabase extends RoomDatabase {

    /**
     * Implemented by NetworkFileCacheDatabase_Impl, which hands out a single shared CacheDao_Impl.
     */
    public abstract CacheDao cacheDao();
}
