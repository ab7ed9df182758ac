package com.velnevan.pdb.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * sortOrder doubles as the primary key, so no two races can share a position.
 */
@Entity(tableName = "olr_races", indices = [Index("sortOrder")])
data class OlrRaceEntity(
    @PrimaryKey val sortOrder: Int,
    val olr: String = "",
    @ColumnInfo(name = "raceNo") val raceNo: String = "",
    val distance: String = "",
    val date: String = "",
    @ColumnInfo(name = "winningSpeed") val winningSpeed: String = "",
    val entrants: String = ""
)
