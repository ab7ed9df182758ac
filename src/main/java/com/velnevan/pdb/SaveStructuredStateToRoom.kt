/*
 * Imports the JSON payload through the repository, logging any exception.
 */
package com.velnevan.pdb

import android.util.Log

suspend fun MainActivity.saveStructuredStateToRoom(payload: String): Boolean {
    return try {
        structuredStateRepository.importFromJsonString(payload)
    } catch (e: Exception) {
        Log.e("PDB", "saveStructuredStateToRoom", e)
        // A failed import reports false instead of throwing.
        false
    }
}
