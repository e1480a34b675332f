/*
 * Builds the message text shared by FileSystemException and its subclasses.
 */
package io.util

import java.io.File

internal fun exceptionMessage(file: File, other: File?, reason: String?): String {
    return file.buildMessage(other, reason)
}

/**
 * Joins the file, then " -> other", then ": reason", and a null part is left out; for example,
 * a.txt, b.txt and "locked" give "a.txt -> b.txt: locked".
 */
private fun File.buildMessage(other: File?, reason: String?): String {
    val sb = StringBuilder().append(this)
    if (other != null)
        sb.append(" -> ").append(other)
    if (reason != null)
        sb.append(": ").append(reason)
    return sb.toString()
}
