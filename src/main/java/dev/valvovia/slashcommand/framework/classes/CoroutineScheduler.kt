/*
 * Repeats invoke on a coroutine launched on Dispatchers.Default: it waits initialDelay once, then
 * alternates invoke and delay(period). Because of this the gap between starts is period plus the
 * time invoke takes. stop cancels the job, and the loop ends at its next suspension point or
 * isActive check.
 */
package dev.valvovia.slashcommand.framework.classes

import dev.valvovia.slashcommand.framework.interfaces.IScheduler
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Runs invoke once each period, after the first delay, from start until stop.
 */
abstract class CoroutineScheduler(private val period: Duration, private val initialDelay: Duration = Duration.ZERO) : IScheduler {
    val logger: Logger = LoggerFactory.getLogger(this::class.java)

    private var job: Job? = null

    override fun start() {
        job = CoroutineScope(Dispatchers.Default).launch {
            delay(initialDelay)
            while (isActive) {
                invoke()
                delay(period)
            }
        }
    }

    override fun stop() {
        job?.cancel()
    }
}
