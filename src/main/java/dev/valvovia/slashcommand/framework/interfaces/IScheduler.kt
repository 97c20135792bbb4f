/*
 * Contract for a scheduler: a suspending invoke task, plus start and stop controls.
 */
package dev.valvovia.slashcommand.framework.interfaces

interface IScheduler {
    suspend operator fun invoke()

    fun start()
    fun stop()
}
