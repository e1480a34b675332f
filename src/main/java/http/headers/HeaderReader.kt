package http.headers

import okhttp3.Headers
import okhttp3.internal.addHeaderLenient
import okio.BufferedSource

/** Reads header lines from a source until the first blank line. */
class HeaderReader(
    source: BufferedSource
) {
    private val source: BufferedSource

    // Characters that header lines may still use in total.
    private var headerLimit: Long = HEADER_LIMIT

    init {
        this.source = source
    }

    /** Reads headers up to the first blank line. */
    fun readHeaders(): Headers {
        val result = Headers.Builder()
        // parse the result headers until the first blank line
        while (true) {
            val line = readLine()
            if (line.isEmpty()) break
            addHeaderLenient(result, line)
        }
        return result.build()
    }

    fun readLine(): String {
        // Okio throws if no newline appears within the remaining limit. The line terminator is not
        // counted.
        val line = source.readUtf8LineStrict(headerLimit)
        headerLimit -= line.length.toLong()
        return line
    }

    companion object {
        private const val HEADER_LIMIT = 262144L
    }
}
