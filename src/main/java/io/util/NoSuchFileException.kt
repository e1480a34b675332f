/*
 * FileSystemException raised for a file that does not exist.
 */
package io.util

import java.io.File

class NoSuchFileException(file: File, other: File?, reason: String?) :
        FileSystemException(file, other, reason)
