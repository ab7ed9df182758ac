package com.velnevan.pdb.data

/**
 * Filled from the pigeonId and extraJson aliases in PigeonDao.getExtras.
 */
data class PigeonExtraRow(
    val pigeonId: String,
    val extraJson: String,
)
