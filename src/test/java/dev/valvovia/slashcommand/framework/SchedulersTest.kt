/*
 * Checks that Schedulers.loadAll starts only the non-disabled schedulers in a package, and that
 * shutdownAll stops them, by watching Ticker's run counter.
 */
package dev.valvovia.slashcommand.framework

import dev.valvovia.slashcommand.framework.handlers.Schedulers
import dev.valvovia.slashcommand.framework.scheduling.Ticker
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SchedulersTest {
    @Test
    fun `loadAll starts each scheduler that is not disabled, and shutdownAll stops them`() {
        Schedulers.loadAll("dev.valvovia.slashcommand.framework.scheduling")
        assertEquals(setOf(Ticker::class), Schedulers.getAll().keys)
        val ticker = Schedulers.get<Ticker>()
        // Polls up to 50 times at 100 ms, about 5 seconds at most, until the 10 ms ticker has run
        // three times.
        repeat(50) { if (ticker.runs.get() < 3) Thread.sleep(100) }
        assertTrue(ticker.runs.get() >= 3)
        Schedulers.shutdownAll()
        // The short wait lets a run that was already in progress finish before the count is taken.
        Thread.sleep(50)
        val runs = ticker.runs.get()
        // 200 ms is about 20 periods, so any loop still running would raise the count.
        Thread.sleep(200)
        assertEquals(runs, ticker.runs.get())
    }
}
