/*
 * Applies an incremental pigeon patch: inserts the given pigeons, deletes the listed IDs in
 * batches of 300, and rewrites the loft payload only when one is supplied.
 */
package com.velnevan.pdb.data

import org.json.JSONObject

internal suspend fun StructuredStateRepository.upsertPigeonsPatchFromJson(
    pigeons: List<PigeonEntity>,
    deleteIds: List<String>,
    breedingLoft: JSONObject?,
) {
    if (pigeons.isNotEmpty()) {
        insertKeepingStored(pigeons)
    }
    deleteIds.chunked(300).forEach { chunk ->
        db.pigeonDao().deleteByIds(chunk)
    }
    breedingLoft?.let {
        db.breedingLoftDao().upsert(BreedingLoftRow(payloadJson = it.toString()))
    }
}
