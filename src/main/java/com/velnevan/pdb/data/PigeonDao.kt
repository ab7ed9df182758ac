package com.velnevan.pdb.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PigeonDao {

    @Query("SELECT id FROM pigeons")
    suspend fun getAllIds(): List<String>

    @Query("SELECT pigeon_id AS pigeonId, extra_json AS extraJson FROM pigeon_extra WHERE pigeon_id IN (:ids)")
    suspend fun getExtras(ids: List<String>): List<PigeonExtraRow>

    /**
     * Column aliases must match PigeonKeepInfo property names, and COALESCE turns NULL into ''
     * because those fields are non-null.
     */
    @Query(
        """
        SELECT
            id AS pigeonId,
            COALESCE(photo1_local_uri, '') AS photo,
            COALESCE(photo2_local_uri, '') AS photo2,
            COALESCE(photo3_local_uri, '') AS photo3,
            COALESCE(photo_metadata_json, '') AS syncMetaJson
        FROM pigeons
        WHERE id IN (:ids)
        """,
    )
    suspend fun getKeepInfo(ids: List<String>): List<PigeonKeepInfo>

    @Query("DELETE FROM pigeons WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<PigeonEntity>)

    /**
     * The upsert needs a unique constraint on pigeon_id; an existing row keeps its key and only
     * extra_json changes.
     */
    @Query(
        """
        INSERT INTO pigeon_extra (pigeon_id, extra_json)
        VALUES (:id, :extraJson)
        ON CONFLICT(pigeon_id) DO UPDATE SET extra_json = excluded.extra_json
    """,
    )
    suspend fun setExtraJson(id: String, extraJson: String)

    /**
     * Passing null clears the column, which getKeepInfo then reports as ''.
     */
    @Query("UPDATE pigeons SET photo_metadata_json = :syncMetaJson WHERE id = :id")
    suspend fun setSyncMetaJson(id: String, syncMetaJson: String?)

    @Query("SELECT * FROM pigeons WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): PigeonEntity?

    @Query("DELETE FROM pigeons")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM pigeons")
    suspend fun count(): Int
}
