package me.tortalor.capricciolib.audio.customeffect.db;

import androidx.room.RoomDatabase;
import app.effect.dao.CustomEffectDao;

public abstract class CustomEffectDatabase extends RoomDatabase {

    /**
     * Implemented by CustomEffectDatabase_Impl, which hands out a single shared CustomEffectDao_Impl.
     */
    public abstract CustomEffectDao getEffectDao();
}
