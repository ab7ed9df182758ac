/*
 * Orders files newest first by last-modified time, for sorting.
 */
package com.velnevan.pdb

import java.io.File

class LastModifiedDescending : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return compareValues(b.lastModified(), a.lastModified())
    }
}
