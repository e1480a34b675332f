/*
 * Base IOException for file errors, keeping the file, other file and reason.
 */
package io.util

import java.io.File
import java.io.IOException

open class FileSystemException(
		val file: File,
        val other: File?,
        val reason: String?
) : IOException(exceptionMessage(file, other, reason))
