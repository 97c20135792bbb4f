/*
 * Defines callbacks for three command kinds (slash, user context and message context) at four
 * stages each: loaded, executed, blocked and error. Every method has an empty default body, so an
 * implementer overrides only the stages it needs.
 */
package dev.valvovia.slashcommand.framework.interfaces

import net.dv8tion.jda.api.interactions.commands.SlashCommandInteraction
import net.dv8tion.jda.api.interactions.commands.build.CommandData
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData
import net.dv8tion.jda.api.interactions.commands.context.MessageContextInteraction
import net.dv8tion.jda.api.interactions.commands.context.UserContextInteraction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * It receives all events from all commands.
 */
interface ICommandEventListener {

    /**
     * Built from javaClass, so log lines carry the implementing class's name; the getter looks the
     * logger up on each access.
     */
    val logger: Logger get() = LoggerFactory.getLogger(javaClass)

    /**
     * Loaded hooks receive the built command data, not an interaction.
     */
    suspend fun slashCommandLoaded(command: SlashCommandData) {}
    suspend fun userContextCommandLoaded(command: CommandData) {}
    suspend fun messageContextCommandLoaded(command: CommandData) {}

    suspend fun slashCommandExecuted(event: SlashCommandInteraction) {}
    suspend fun userContextCommandExecuted(event: UserContextInteraction) {}
    suspend fun messageContextCommandExecuted(event: MessageContextInteraction) {}

    /**
     * Blocked hooks get the event plus a list of reason strings.
     */
    suspend fun slashCommandBlocked(event: SlashCommandInteraction, reasons: List<String>) {}
    suspend fun userContextCommandBlocked(event: UserContextInteraction, reasons: List<String>) {}
    suspend fun messageContextCommandBlocked(event: MessageContextInteraction, reasons: List<String>) {}

    suspend fun slashCommandError(event: SlashCommandInteraction, error: Throwable) {}
    suspend fun userContextCommandError(event: UserContextInteraction, error: Throwable) {}
    suspend fun messageContextCommandError(event: MessageContextInteraction, error: Throwable) {}
}
