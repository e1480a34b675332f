/*
 * Line helpers: forEachLine reads and then closes the reader, while lineSequence leaves closing to
 * the caller.
 */
package io.util

import java.io.BufferedReader
import java.io.Reader

/**
 * Wraps only readers that are not already buffered; use closes the reader even when action throws.
 */
inline fun Reader.forEachLine(action: (String) -> Unit): Unit =
    (if (this is BufferedReader) this else BufferedReader(this, DEFAULT_BUFFER_SIZE)).use { it.lineSequence().forEach(action) }

fun BufferedReader.lineSequence(): Sequence<String> = LineSequence(this).constrainOnce()
