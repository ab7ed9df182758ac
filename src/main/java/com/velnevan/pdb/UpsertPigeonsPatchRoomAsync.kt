/*
 * Sends the pigeon patch JSON to the repository upsert, returning its result.
 */
package com.velnevan.pdb

suspend fun MainActivity.upsertPigeonsPatchRoomAsync(patchJson: String): Boolean =
    structuredStateRepository.upsertPigeonsPatchFromJson(patchJson)
