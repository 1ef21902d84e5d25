/*
 * Defines the Room database that holds the category and notification tables, and exposes one
 * shared instance built from the application context.
 */
package com.alletia.mobappi.datamanager.room.airlaunch

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.alletia.mobappi.datamanager.room.airlaunch.dao.CategoriesDao
import com.alletia.mobappi.datamanager.room.airlaunch.dao.NotificationsDao
import com.alletia.mobappi.datamanager.room.airlaunch.model.AirlaunchCategory
import com.alletia.mobappi.objects.MobappiApplication

@Database(entities = [AirlaunchCategory::class, AirlaunchNotification::class], version = 10)
abstract class AirlaunchDB : RoomDatabase() {

    abstract fun categoriesDao(): CategoriesDao

    abstract fun notificationsDao(): NotificationsDao

    companion object {
        /**
         * This is built when the companion is first used, so MobappiApplication.app must already
         * be set by then; with fallbackToDestructiveMigration, a version change drops all stored
         * rows instead of migrating them.
         */
        val db = Room.databaseBuilder(
            MobappiApplication.app,
            AirlaunchDB::class.java,
            "airlaunchDB.db"
        ).fallbackToDestructiveMigration().build()
    }
}
