package com.velnevan.pdb.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface OlrRaceDao {
    /**
     * Results follow sortOrder, the primary key, so list position maps to that key.
     */
    @Query("SELECT * FROM olr_races ORDER BY sortOrder ASC")
    suspend fun getAllOrdered(): List<OlrRaceEntity>

    /**
     * REPLACE overwrites any row with the same sortOrder.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<OlrRaceEntity>)

    @Query("DELETE FROM olr_races")
    suspend fun deleteAll()

    /**
     * Trims trailing rows, such as when the list shrinks after rows are replaced by index.
     */
    @Query("DELETE FROM olr_races WHERE sortOrder >= :fromSortOrder")
    suspend fun deleteFromSortOrder(fromSortOrder: Int)

    @Query("SELECT COUNT(*) FROM olr_races")
    suspend fun count(): Int
}
