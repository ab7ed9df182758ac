/*
 * Returns the repository's photo text for the given id and which, or null.
 */
package com.velnevan.pdb

internal suspend fun MainActivity.readPigeonPhotoText(id: String, which: String): String? =
    structuredStateRepository.readPigeonPhoto(id, which)
