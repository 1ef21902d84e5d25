/*
 * Declares Room access to the category table: reads sorted by title, a count, a lookup of one row,
 * updates to the selection flag, and bulk insert, delete and replace.
 */
package com.alletia.mobappi.datamanager.room.airlaunch.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

import com.alletia.mobappi.datamanager.room.airlaunch.model.AirlaunchCategory

@Dao
interface CategoriesDao {

    @Query("select * from AirlaunchCategory ORDER BY title")
    fun getAll(): List<AirlaunchCategory>

    @Query("select * from AirlaunchCategory ORDER BY title")
    fun getAllLive(): LiveData<List<AirlaunchCategory>>

    @Query("SELECT COUNT(*) FROM AirlaunchCategory")
    fun getCount(): Int

    @Query("select * from AirlaunchCategory WHERE id = :id LIMIT 1")
    fun getFromId(id: Int): AirlaunchCategory

    /**
     * This sets the flag for one category; an id with no matching row changes nothing.
     */
    @Query("UPDATE AirlaunchCategory SET isSelected = :selection WHERE id = :id")
    fun selectCategory(id: String, selection: Boolean)

    @Query("UPDATE AirlaunchCategory SET isSelected = :selection")
    fun selectAll(selection: Boolean)

    @Query("DELETE FROM AirlaunchCategory")
    fun empty()

    @Insert
    fun insert(vararg category: AirlaunchCategory)

    @Insert
    fun insert(category: List<AirlaunchCategory>)

    @Delete
    fun delete(vararg category: AirlaunchCategory)

    @Delete
    fun delete(category: List<AirlaunchCategory>)

    /**
     * Emptying and refilling run as one transaction, so getAllLive observers never see the empty
     * table in between, and a failed insert rolls back the delete.
     */
    @Transaction
    fun replaceAllWith(items: List<AirlaunchCategory>) {
        empty()
        insert(items)
    }

}
