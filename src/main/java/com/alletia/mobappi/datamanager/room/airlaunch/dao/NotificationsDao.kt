/*
 * Room access to stored notifications. getAllLive gives observers a newest-first list that updates
 * itself. addNew clears the new flag on every stored row and then inserts the received rows, all
 * in one transaction. Inserted rows replace any stored row with the same key.
 */
package com.alletia.mobappi.datamanager.room.airlaunch.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import com.alletia.mobappi.datamanager.room.airlaunch.AirlaunchNotification

@Dao
interface NotificationsDao {

    @Query("SELECT * FROM AirlaunchNotification ORDER BY date DESC")
    fun getAllLive(): LiveData<List<AirlaunchNotification>>

    @Query("UPDATE AirlaunchNotification SET isNew = :isNew")
    fun setAllNew(isNew: Boolean)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(notifications: List<AirlaunchNotification>)

    /**
     * The stored ones stop being new; the received ones are stored as new.
     */
    @Transaction
    fun addNew(notifications: List<AirlaunchNotification>) {
        // This has to run before the insert, or it would also clear the flags on the rows just
        // received.
        setAllNew(false)
        insert(notifications.onEach { it.isNew = true })
    }
}
