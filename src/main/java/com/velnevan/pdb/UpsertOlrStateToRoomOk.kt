/*
 * Upserts state from the JSON payload through the repository and returns its success flag.
 */
package com.velnevan.pdb

suspend fun MainActivity.upsertOlrStateToRoomOk(payload: String): Boolean =
    structuredStateRepository.upsertOlrStateFromJson(payload)
