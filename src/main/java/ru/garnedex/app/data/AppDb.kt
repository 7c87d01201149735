/*
 * Room database with node and message tables, shared as one process-wide instance that is built
 * lazily.
 */
package ru.garnedex.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [NodeEntity::class, MessageEntity::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDb : RoomDatabase() {
    abstract fun nodes(): NodeDao
    abstract fun messages(): MessageDao

    companion object {
        @Volatile private var I: AppDb? = null
        /**
         * The volatile field is read without the lock, then checked again inside it, so concurrent
         * first calls build only one database.
         */
        fun get(ctx: Context): AppDb = I ?: synchronized(this) {
            I ?: Room.databaseBuilder(ctx.applicationContext, AppDb::class.java, "garnedex.db")
                .fallbackToDestructiveMigration()
                .build().also { I = it }
        }
    }
}
