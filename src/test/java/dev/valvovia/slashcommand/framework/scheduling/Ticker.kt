/*
 * Schedulers for SchedulersTest. Ticker counts its runs in an AtomicInteger, which its coroutine
 * increments and the test thread reads. Idle is @Disabled, so loadAll must leave it out.
 */
package dev.valvovia.slashcommand.framework.scheduling

import dev.valvovia.slashcommand.framework.annotations.Disabled
import dev.valvovia.slashcommand.framework.classes.CoroutineScheduler
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.milliseconds

class Ticker : CoroutineScheduler(10.milliseconds) {
    val runs = AtomicInteger()

    override suspend fun invoke() {
        runs.incrementAndGet()
    }
}

@Disabled
class Idle : CoroutineScheduler(10.milliseconds) {
    override suspend fun invoke() {}
}
