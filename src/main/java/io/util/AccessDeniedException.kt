/*
 * FileSystemException raised when access to a file is denied.
 */
package io.util

import java.io.File

class AccessDeniedException(
		file: File,
        other: File? = null,
        reason: String? = null
) : FileSystemException(file, other, reason)
