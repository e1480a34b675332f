/*
 * Draws random values from the calling thread's ThreadLocalRandom.
 */
package app.random

import h2.a_2
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : a_2() {
    /**
     * The result lies between from inclusive and until exclusive, and from must be below until or
     * nextInt throws.
     */
    override fun d(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }

    // Random instance of the calling thread
    override fun e(): java.util.Random {
        return ThreadLocalRandom.current()
    }
}
