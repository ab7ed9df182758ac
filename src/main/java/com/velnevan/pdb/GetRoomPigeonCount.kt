/*
 * Reads the repository's pigeon count, logging any exception and returning zero.
 */
package com.velnevan.pdb

import android.util.Log

suspend fun MainActivity.getRoomPigeonCount(): Int {
    return try {
        structuredStateRepository.roomPigeonCount()
    } catch (e: Exception) {
        Log.e("PDB", "getRoomPigeonCount", e)
        0
    }
}
