/*
 * Defines the Room row for one pigeon, keyed by a string id, with every other attribute stored as
 * a non-null text column, including twelve fixed race slots rather than a separate race table.
 */
package com.velnevan.pdb.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room maps each property to a column of the pigeons table. Every field except pigeonId defaults
 * to an empty string, so a row can be built from an id alone, and two rows with the same pigeonId
 * collide on the primary key.
 */
@Entity(tableName = "pigeons")
data class PigeonEntity(
    @PrimaryKey val pigeonId: String,

    val name: String = "",
    val sex: String = "",
    val colour: String = "",
    val dob: String = "",
    val olr: String = "",
    val currentOwner: String = "",
    val currentLoft: String = "",
    val purpose: String = "",
    val sireRing: String = "",
    val damRing: String = "",
    val breeder: String = "",
    val strain: String = "",
    val sendDate: String = "",
    val entDate1: String = "",
    val entDate2: String = "",
    val photo: String = "",
    val photo2: String = "",
    val photo3: String = "",
    val photoCleared: String = "",
    val photo2Cleared: String = "",
    val photo3Cleared: String = "",
    val personalComments: String = "",
    val pedigreeComments: String = "",

    val race1: String = "",
    val race2: String = "",
    val race3: String = "",
    val race4: String = "",
    val race5: String = "",
    val race6: String = "",
    val race7: String = "",
    val race8: String = "",
    val race9: String = "",
    val race10: String = "",
    val race11: String = "",
    val race12: String = "",

    val lost: String = "",
    val dead: String = "",

    val extraJson: String = "",

    val syncMetaJson: String = ""
)
