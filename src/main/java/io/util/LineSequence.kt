/*
 * Adapts a BufferedReader into a lazy Sequence of its lines and never closes the reader itself.
 */
package io.util

import java.io.BufferedReader

internal class LineSequence(val reader: BufferedReader) : Sequence<String> {
    override fun iterator(): Iterator<String> {
        return object : Iterator<String> {
            var nextLine: String? = null
            var done = false
            override fun next(): String {
                if (!hasNext()) {
                    throw NoSuchElementException()
                }
                // hasNext has just ensured nextLine is non-null. Clearing it makes the following
                // hasNext read the next line.
                val answer = nextLine
                nextLine = null
                return answer!!
            }

            /**
             * Reads at most one line ahead and caches it. The done flag stops further readLine
             * calls once readLine has returned null, so repeated hasNext calls at the end leave
             * the reader untouched.
             */
            override fun hasNext(): Boolean {
                if (nextLine == null && !done) {
                    nextLine = reader.readLine()
                    if (nextLine == null) {
                        done = true
                    }
                }
                return nextLine != null
            }
        }
    }
}
