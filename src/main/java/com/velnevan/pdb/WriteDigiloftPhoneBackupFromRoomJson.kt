package com.velnevan.pdb

/** Room → backup payload. */
internal suspend fun MainActivity.writeDigiloftPhoneBackupFromRoomJson(): String =
    structuredStateRepository.exportToJsonString()
