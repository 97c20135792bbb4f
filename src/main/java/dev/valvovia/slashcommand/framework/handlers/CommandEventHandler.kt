/*
 * Finds listener classes under a classpath prefix, creates one instance of each and forwards
 * command events to them. The constructor publishes itself through the companion's instance. load
 * scans with Reflections, skips types marked Disabled and appends the instances to a shared list.
 * emitEvent then picks the listener callback that matches the event's concrete subtype and calls
 * it on each stored listener, in list order. Listeners exist only after load has run, so events
 * emitted before that reach no one.
 */
package dev.valvovia.slashcommand.framework.handlers

import dev.valvovia.slashcommand.framework.CustomClassLoader
import dev.valvovia.slashcommand.framework.annotations.Disabled
import dev.valvovia.slashcommand.framework.classes.CommandEvent
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandBlocked
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandError
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandExecuted
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandLoaded
import dev.valvovia.slashcommand.framework.classes.SlashCommandBlocked
import dev.valvovia.slashcommand.framework.classes.SlashCommandError
import dev.valvovia.slashcommand.framework.classes.SlashCommandExecuted
import dev.valvovia.slashcommand.framework.classes.SlashCommandLoaded
import dev.valvovia.slashcommand.framework.classes.UserContextCommandBlocked
import dev.valvovia.slashcommand.framework.classes.UserContextCommandError
import dev.valvovia.slashcommand.framework.classes.UserContextCommandExecuted
import dev.valvovia.slashcommand.framework.classes.UserContextCommandLoaded
import dev.valvovia.slashcommand.framework.interfaces.ICommandEventListener
import net.dv8tion.jda.api.interactions.commands.SlashCommandInteraction
import net.dv8tion.jda.api.interactions.commands.context.MessageContextInteraction
import net.dv8tion.jda.api.interactions.commands.context.UserContextInteraction
import org.reflections.Reflections
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CommandEventHandler {
    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Only load adds to this list and nothing clears it, so calling load twice registers every
     * listener twice.
     */
    private val registeredCommandEventListener = mutableListOf<ICommandEventListener>()

    init {
        // Each new handler overwrites the shared reference, so the most recently constructed one
        // wins.
        instance = this
    }

    fun load(classPath: String) {
        val reflections = Reflections(classPath)

        // The Reflections scan can also return abstract classes or sub-interfaces; creating those
        // throws, and the catch below drops them.
        registeredCommandEventListener.addAll(reflections.getSubTypesOf(ICommandEventListener::class.java)
            .asSequence()
            .filterNot { it.isAnnotationPresent(Disabled::class.java) }
            .mapNotNull {
                try {
                    // For a Kotlin object, objectInstance returns its singleton; any other class
                    // needs a public no-argument constructor.
                    it.kotlin.objectInstance ?: it.getDeclaredConstructor().newInstance()
                } catch (e: Exception) {
                    CustomClassLoader.logger.error("Failed to load ${it.simpleName} | ${e.message}")
                    // Returning null lets mapNotNull skip this class, so one broken listener
                    // doesn't stop the others from loading.
                    null
                }
            }
            .toList())
    }

    suspend fun emitEvent(event: CommandEvent) {
        // Listeners run one after another; if one throws, the exception leaves forEach and the
        // remaining listeners miss the event. The event payload is cast to the interaction type of
        // its branch, so a mismatched payload throws ClassCastException.
        when(event) {
            is SlashCommandExecuted<*> -> registeredCommandEventListener.forEach { it.slashCommandExecuted(event.event as SlashCommandInteraction) }
            is SlashCommandBlocked<*> -> registeredCommandEventListener.forEach { it.slashCommandBlocked(event.event as SlashCommandInteraction, event.reasons) }
            is SlashCommandLoaded -> registeredCommandEventListener.forEach { it.slashCommandLoaded(event.cmd) }
            is SlashCommandError<*> -> registeredCommandEventListener.forEach { it.slashCommandError(event.event as SlashCommandInteraction, event.error) }
            is UserContextCommandExecuted<*> -> registeredCommandEventListener.forEach { it.userContextCommandExecuted(event.event as UserContextInteraction) }
            is UserContextCommandBlocked<*> -> registeredCommandEventListener.forEach { it.userContextCommandBlocked(event.event as UserContextInteraction, event.reasons) }
            is UserContextCommandLoaded -> registeredCommandEventListener.forEach { it.userContextCommandLoaded(event.cmd) }
            is UserContextCommandError<*> -> registeredCommandEventListener.forEach { it.userContextCommandError(event.event as UserContextInteraction, event.error) }
            is MessageContextCommandExecuted<*> -> registeredCommandEventListener.forEach { it.messageContextCommandExecuted(event.event as MessageContextInteraction) }
            is MessageContextCommandBlocked<*> -> registeredCommandEventListener.forEach { it.messageContextCommandBlocked(event.event as MessageContextInteraction, event.reasons) }
            is MessageContextCommandLoaded -> registeredCommandEventListener.forEach { it.messageContextCommandLoaded(event.cmd) }
            is MessageContextCommandError<*> -> registeredCommandEventListener.forEach { it.messageContextCommandError(event.event as MessageContextInteraction, event.error) }
        }
    }

    companion object {
        /**
         * Reading this before any handler has been constructed throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: CommandEventHandler
    }
}
