/*
 * Passes the JSON payload to the repository import, returning its result.
 */
package com.velnevan.pdb

suspend fun MainActivity.saveRoomAsyncImport(payload: String): Boolean =
    structuredStateRepository.importFromJsonString(payload)
