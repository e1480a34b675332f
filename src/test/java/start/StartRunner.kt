package start

import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The program's start: `mvn -q test -Dtest=StartRunner -Dcalls=examples/start.calls`.
 * Starts the app as a phone would (application, the user's grants, MainActivity), then runs the
 * calls file and prints each reply and event as one JSON line. `-Dgrant=false` starts without
 * the permissions granted; `-Dsettle=<ms>` is the wait for background work after each line.
 * Without -Dcalls it does nothing, so a plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
class StartRunner {
    @Test
    fun run() {
        val calls = System.getProperty("calls")
        assumeTrue("no -Dcalls file given", !calls.isNullOrEmpty())
        val session = StartSession(settleMs = (System.getProperty("settle") ?: "300").toLong())
        session.start(grant = System.getProperty("grant") != "false")
        session.runFile(File(calls!!))
        session.settle(1000)
    }
}
