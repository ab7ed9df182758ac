/*
 * Room access to the pigeons table, keyed by pigeonId: list queries read or delete many rows at
 * once, insertAll overwrites clashing rows, and single-column updates change one stored row by id.
 */
package com.velnevan.pdb.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PigeonDao {

    @Query("SELECT pigeonId FROM pigeons")
    suspend fun getAllIds(): List<String>

    @Query("SELECT pigeonId, extraJson FROM pigeons WHERE pigeonId IN (:ids)")
    suspend fun getExtras(ids: List<String>): List<PigeonExtraRow>

    /**
     * Null column values come back as empty strings, so PigeonKeepInfo's non-null Strings can be
     * filled.
     */
    @Query(
        """
        SELECT
            pigeonId,
            COALESCE(photo, '') AS photo,
            COALESCE(photo2, '') AS photo2,
            COALESCE(photo3, '') AS photo3,
            COALESCE(syncMetaJson, '') AS syncMetaJson
        FROM pigeons
        WHERE pigeonId IN (:ids)
        """,
    )
    suspend fun getKeepInfo(ids: List<String>): List<PigeonKeepInfo>

    @Query("DELETE FROM pigeons WHERE pigeonId IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    /**
     * A row clashing on a unique key is deleted and replaced whole; none of its old values
     * survive.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<PigeonEntity>)

    /**
     * Only extraJson of a stored pigeon changes; an id with no stored row changes nothing.
     */
    @Query("UPDATE pigeons SET extraJson = :extraJson WHERE pigeonId = :id")
    suspend fun setExtraJson(id: String, extraJson: String)

    /**
     * A null argument is stored as an empty string, the same value getKeepInfo reports for a
     * missing one.
     */
    @Query("UPDATE pigeons SET syncMetaJson = COALESCE(:syncMetaJson, '') WHERE pigeonId = :id")
    suspend fun setSyncMetaJson(id: String, syncMetaJson: String?)

    @Query("SELECT * FROM pigeons WHERE pigeonId = :id LIMIT 1")
    suspend fun getById(id: String): PigeonEntity?

    @Query("DELETE FROM pigeons")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM pigeons")
    suspend fun count(): Int
}
