/*
 * Room access for a one-row table: read row 1, replace it on upsert by primary key, or clear it.
 */
package com.velnevan.pdb.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BreedingLoftDao {
    @Query("SELECT * FROM breeding_loft_singleton WHERE singletonId = 1 LIMIT 1")
    suspend fun getRow(): BreedingLoftRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: BreedingLoftRow)

    /**
     * Removes every row, so getRow then returns null.
     */
    @Query("DELETE FROM breeding_loft_singleton")
    suspend fun deleteAll()
}
