/*
 * Returns the repository's exported structured state as a JSON string.
 */
package com.velnevan.pdb

suspend fun MainActivity.loadStructuredStateJson(): String =
    structuredStateRepository.exportToJsonString()
