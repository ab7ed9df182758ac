/*
 * Returns the repository's JSON export, logging any exception and returning an empty string
 * instead.
 */
package com.velnevan.pdb

import android.util.Log

suspend fun MainActivity.loadStructuredStateFromRoom(): String = try {
    structuredStateRepository.exportToJsonString()
} catch (e: Exception) {
    Log.e("PDB", "loadStructuredStateFromRoom", e)
    ""
}
