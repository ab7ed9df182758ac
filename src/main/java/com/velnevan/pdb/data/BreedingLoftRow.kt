/*
 * Stores one JSON payload string under default primary key 1.
 */
package com.velnevan.pdb.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "breeding_loft_singleton")
data class BreedingLoftRow(
    @PrimaryKey val singletonId: Int = 1,
    val payloadJson: String
)
