/*
 * Each overridden method other than close passes straight to the wrapped stream, so only close
 * adds behaviour: it closes the stream, then finishes the transfer and disconnects the client.
 */
package app.dropbox.storage

import org.apache.commons.net.ftp.FTPClient
import java.io.InputStream

// Wraps an FTP transfer stream and finishes the transfer on the client when closed.
class ClosingInputStream(val stream: InputStream, val client: FTPClient) : InputStream() {
	override fun available(): Int {
		return this.stream.available()
	}

	override fun close() {
		this.stream.close()

		// Each client step has its own try, so a failed completion still lets disconnect run.
		try {
			this.client.completePendingCommand()
		} catch (_: Exception) {
			// no op
		}
		try {
			this.client.disconnect()
		} catch (_: Exception) {
			// no op
		}
	}

	override fun mark(readlimit: Int) {
		this.stream.mark(readlimit)
	}

	override fun markSupported(): Boolean {
		return this.stream.markSupported()
	}

	override fun read(): Int {
		return this.stream.read()
	}

	override fun read(b: ByteArray): Int {
		return this.stream.read(b)
	}

	override fun read(b: ByteArray, off: Int, len: Int): Int {
		return this.stream.read(b, off, len)
	}

	override fun reset() {
		this.stream.reset()
	}

	override fun skip(n: Long): Long {
		return this.stream.skip(n)
	}
}
