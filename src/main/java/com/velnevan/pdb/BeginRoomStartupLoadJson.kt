/*
 * Returns the repository's JSON export, passing false as its single argument.
 */
package com.velnevan.pdb

suspend fun MainActivity.beginRoomStartupLoadJson(): String =
    structuredStateRepository.exportToJsonString(false)
