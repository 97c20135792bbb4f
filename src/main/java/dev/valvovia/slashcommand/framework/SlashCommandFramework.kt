/*
 * Wires a JDA builder to command and event handlers that share one coroutine scope. The scope runs
 * on a daemon thread pool sized to the common pool's parallelism, under a supervisor job and an
 * exception handler. Construction stores itself as instance first, then creates and loads the
 * command handler, then the event handler, timing each, and finally adds both to the builder as
 * listeners.
 */
package dev.valvovia.slashcommand.framework

import dev.valvovia.slashcommand.framework.handlers.CommandHandler
import dev.valvovia.slashcommand.framework.handlers.EventHandler
import net.dv8tion.jda.api.JDABuilder
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ForkJoinPool
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher

class SlashCommandFramework(jda: JDABuilder, packageName: String, globalCommands: Boolean = true) {
    companion object {
        lateinit var instance: SlashCommandFramework
    }

    internal val logger: Logger = LoggerFactory.getLogger(this::class.java)

    // Setup coroutine scope
    private val threadCount = ForkJoinPool.getCommonPoolParallelism()
    /**
     * Threads are built unstarted for the executor to start them, and as daemons so idle workers
     * never keep the JVM running.
     */
    private val pool = Executors.newScheduledThreadPool(threadCount) {
        thread(start = false, isDaemon = true, name = "Worker-Thread", block = it::run)
    }
    private val dispatcher = pool.asCoroutineDispatcher()
    internal val supervisor: CompletableJob = SupervisorJob()
    private val handler: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, exception ->
            if (exception !is CancellationException) logger.error("Uncaught exception in coroutine", exception)
            // An Error cancels the supervisor, and with it every coroutine in the scope, before
            // being rethrown.
            if (exception is Error) {
                supervisor.cancel()
                throw exception
            }
        }
    private val context = dispatcher + supervisor + handler
    private val scope = CoroutineScope(context)

    init {
        instance = this
        logger.info("Setup framework with $threadCount threads")
        logger.info("Loading classes from $packageName")
        var startTime = System.nanoTime()
        val commandHandler = CommandHandler(scope, globalCommands).also {
            it.load(packageName)
        }
        // Nanoseconds divided by 1,000,000.0 give milliseconds, so 2,500,000 ns logs 2.5 ms.
        logger.info("Loaded Commands after: ${(System.nanoTime() - startTime) / 1000000.0} ms")
        startTime = System.nanoTime()
        val eventHandler = EventHandler(scope).also {
            it.load(packageName)
        }
        logger.info("Loaded Events after: ${(System.nanoTime() - startTime) / 1000000.0} ms")
        jda.addEventListeners(
            eventHandler,
            commandHandler
        )
    }
}
