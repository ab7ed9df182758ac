package com.velnevan.pdb.data

/**
 * Filled from the pigeonId and extraJson columns in PigeonDao.getExtras.
 */
data class PigeonExtraRow(
    val pigeonId: String,
    val extraJson: String,
)
