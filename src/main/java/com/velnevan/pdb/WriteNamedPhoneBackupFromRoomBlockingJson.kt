/*
 * Returns the repository's JSON export with default arguments; exceptions reach the caller.
 */
package com.velnevan.pdb

internal suspend fun MainActivity.writeNamedPhoneBackupFromRoomBlockingJson(): String =
    structuredStateRepository.exportToJsonString()
