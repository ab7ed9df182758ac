/*
 * Replaces stored data with an imported snapshot: imported pigeons are inserted, stored pigeons
 * missing from the import are deleted, races are inserted and then trimmed, and the breeding-loft
 * payload is upserted.
 */
package com.velnevan.pdb.data

import android.util.Log

internal suspend fun StructuredStateRepository.importFromJsonString(
    importedPigeons: List<PigeonEntity>,
    allowEmptyReplace: Boolean,
    races: List<OlrRaceEntity>,
    loftStr: String,
) {
    if (importedPigeons.isNotEmpty()) {
        insertKeepingStored(importedPigeons)
    }
    // Duplicate imported IDs collapse into one entry here.
    val keepIds = importedPigeons.mapTo(HashSet(importedPigeons.size)) { it.pigeonId }
    if (keepIds.isNotEmpty()) {
        // Drop stored pigeons that are not part of the import, in batches.
        val toRemove = db.pigeonDao().getAllIds().filterNot(keepIds::contains)
        toRemove.chunked(300).forEach { chunk ->
            db.pigeonDao().deleteByIds(chunk)
        }
    } else {
        val before = db.pigeonDao().count()
        // An empty import over stored pigeons throws before anything is written, so pigeons, races
        // and the loft are left unchanged unless allowEmptyReplace is set.
        if (before > 0 && !allowEmptyReplace) {
            Log.e("PDB", "Refusing empty pigeon import that would wipe $before Room pigeons")
            throw IllegalStateException("Refusing empty pigeon wipe")
        }
        db.pigeonDao().deleteAll()
    }
    db.olrRaceDao().insertAll(races)
    if (races.isEmpty()) {
        db.olrRaceDao().deleteAll()
    } else {
        db.olrRaceDao().deleteFromSortOrder(races.size)
    }
    db.breedingLoftDao().upsert(BreedingLoftRow(payloadJson = loftStr))
}
