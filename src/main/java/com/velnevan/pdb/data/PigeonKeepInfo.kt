/*
 * One pigeon's photo and sync-meta columns from getKeepInfo, empty instead of null.
 */
package com.velnevan.pdb.data

data class PigeonKeepInfo(
    val pigeonId: String,
    val photo: String,
    val photo2: String,
    val photo3: String,
    val syncMetaJson: String,
)
