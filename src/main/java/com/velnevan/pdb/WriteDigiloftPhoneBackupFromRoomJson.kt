package com.velnevan.pdb

/** Room → payload para respaldo. */
internal suspend fun MainActivity.writeDigiloftPhoneBackupFromRoomJson(): String =
    structuredStateRepository.exportToJsonString()
