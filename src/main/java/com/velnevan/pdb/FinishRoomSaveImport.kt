/*
 * Passes the JSON payload to the repository import, returning its result.
 */
package com.velnevan.pdb

suspend fun MainActivity.finishRoomSaveImport(payload: String): Boolean =
    structuredStateRepository.importFromJsonString(payload)
