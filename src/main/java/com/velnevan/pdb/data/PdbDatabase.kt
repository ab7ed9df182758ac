package com.velnevan.pdb.data

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * exportSchema is off, so no schema files are written for version 8.
 */
@Database(
    entities = [PigeonEntity::class, OlrRaceEntity::class, BreedingLoftRow::class],
    version = 8,
    exportSchema = false
)
abstract class PdbDatabase : RoomDatabase() {
    abstract fun pigeonDao(): PigeonDao
    abstract fun olrRaceDao(): OlrRaceDao
    abstract fun breedingLoftDao(): BreedingLoftDao
}
