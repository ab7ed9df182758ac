/*
 * Moves legacy per-pigeon sync metadata and winnings JSON into Room rows keyed by ringId of each
 * map key, skipping keys whose ring id is empty.
 */
package com.velnevan.pdb.data

import org.json.JSONObject

internal suspend fun StructuredStateRepository.moveLegacyPigeonExtrasToRoom(
    dao: PigeonDao,
    metaMap: Map<String, JSONObject>,
    winMap: Map<String, JSONObject>,
) {
    metaMap.forEach { (id, meta) ->
        val ringId = ringId(id)
        if (ringId.isNotEmpty()) {
            dao.setSyncMetaJson(ringId, meta.toString())
        }
    }

    // If two keys give the same ring id, toMap keeps the later one.
    val winByRing = winMap.mapNotNull { (id, obj) ->
        val ringId = ringId(id)
        if (ringId.isNotEmpty()) ringId to obj else null
    }.toMap()
    // Ring ids are looked up in batches of 400, and only extras rows returned for them are
    // updated.
    winByRing.keys.chunked(400).forEach { chunk ->
        dao.getExtras(chunk).forEach { extra ->
            val legacyWin = winByRing[extra.pigeonId] ?: return@forEach
            // Blank or unparsable extraJson starts from an empty object.
            val merged = try {
                if (extra.extraJson.isBlank()) JSONObject() else JSONObject(extra.extraJson)
            } catch (e: Exception) {
                JSONObject()
            }
            val legacyOlr = legacyWin.optJSONArray("raceWinnings")
            // Legacy values only fill keys that the stored JSON lacks, so existing entries take
            // precedence.
            if (!merged.has("raceWinnings") &&
                legacyOlr != null &&
                !isDefaultExtraValue("raceWinnings", legacyOlr)
            ) {
                merged.put("raceWinnings", legacyOlr)
            }
            val legacyAce = legacyWin.optString("aceWinnings", "").trim()
            if (!merged.has("aceWinnings") && legacyAce.isNotEmpty()) {
                merged.put("aceWinnings", legacyAce)
            }
            if (merged.length() > 0) {
                dao.setExtraJson(extra.pigeonId, merged.toString())
            }
        }
    }
}
