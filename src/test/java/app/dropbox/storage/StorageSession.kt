package app.dropbox.storage

import cache.FileCacheManager
import cloud.CloudStorageSupport
import file.FileUtil.SourceType
import me.tortalor.capricciolib.audio.AudioPlayer
import me.tortalor.capricciolib.audio.AudioSyncUtil.PlaybackState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import start.StartSession
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors

/**
 * The app started as Dart starts it (MainActivity, then initializeFinal, which registers the
 * channels), with the storage jobs as Dart runs them through the file channel.
 */
class StorageSession {
    val session = StartSession(print = false, settleMs = 200)

    fun start(): StorageSession {
        session.start()
        session.run("call activity initializeFinal {}")
        session.run("wait 1000")
        // The phone is on a mobile network in Robolectric; the user allows it once.
        CloudStorageSupport.allowMobileNetwork()
        return this
    }

    fun stop() {
        runCatching { session.controller.pause().stop().destroy() }
    }

    fun lines(): List<JSONObject> = synchronized(session.out) { session.out.map { JSONObject(it) } }

    /** Idles until [found] gives a value (20 s at most). */
    fun <T> await(what: String, found: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            found()?.let { return it }
            session.settle(100)
        }
        return assertNotNull("no $what in ${session.out}", found()).let { found()!! }
    }

    /** The latest event of [type] on the file event channel. */
    fun fileEvent(type: String): JSONObject? = lines().lastOrNull {
        it.optString("event") == "file/event" && it.getJSONObject("data").optString("type") == type
    }?.getJSONObject("data")

    /** Calls a file channel method and waits for its reply. */
    fun call(method: String, args: JSONObject): Any? {
        val before = lines().size
        session.run("call file $method $args")
        val line = await("reply to $method") { lines().drop(before).lastOrNull { it.optString("call") == "file.$method" } }
        assertEquals("error reply $line", false, line.has("error"))
        return line.opt("reply")
    }

    /** Lists a folder as the file browser does; the reply carries no error. */
    fun list(dir: JSONObject): List<JSONObject> {
        val reply = call("getDirectoryList", JSONObject().put("file", dir).put("showDirectories", true).put("showAudio", true)) as JSONObject
        assertEquals("", reply.getString("error"))
        val list = reply.getJSONArray("list")
        return (0 until list.length()).map { list.getJSONObject(it) }
    }

    /** Plays [item] as Dart does (the directory job, then the controller's play); returns the file cache's copy. */
    fun play(item: JSONObject): File {
        val job = call("startPlayOrAppendDirectoryItemsJob", JSONObject().put("list", JSONArray().put(item)).put("isAppend", false))
        val finished = await("finished job") {
            lines().lastOrNull { it.optString("event") == "activity/job" && it.getJSONObject("data").opt("jobId") == job &&
                it.getJSONObject("data").optString("type") == "finished" }
        }
        assertEquals(1, finished.getJSONObject("data").getJSONObject("info").getInt("numItems"))
        session.settle(1500) // the list's replacement leaves the player pausing (with a fade)
        session.run("media play []")
        assertEquals(item.getString("name"), AudioPlayer.playlist.getCurrentItem()?.fileInfo?.get("name"))
        assertEquals(PlaybackState.Playing, AudioPlayer.playbackState)
        val type = SourceType.fromValue(item.getString("source"))!!
        fun key(name: String) = if (item.isNull(name)) "" else item.getString(name)
        // The file cache's database is read off the main thread.
        val cached = await("cached copy") {
            background.submit<String?> { FileCacheManager.getCachedFilePath(type, key("identifier"), key("path"), key("fileId")) }.get()
        }
        return File(cached)
    }

    companion object {
        private val background = Executors.newSingleThreadExecutor()

        /** A PCM WAV file (8 kHz, mono, 16 bit) of [seconds] seconds. */
        fun wav(seconds: Int, tone: Int): ByteArray {
            val samples = seconds * 8000
            val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            b.putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            b.put("data".toByteArray()).putInt(samples * 2)
            for (i in 0 until samples) b.putShort(((i * tone) % 2000 - 1000).toShort())
            return b.array()
        }
    }
}
