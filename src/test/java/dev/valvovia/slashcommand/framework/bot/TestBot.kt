/*
 * Provides the bot package that SlashCommandFrameworkTest scans, with one class for each case the
 * framework has to handle. Commands and listeners append what they ran to the seen queue, in
 * order. Recorder puts the name of each loaded command into loaded, so the tests can compare both
 * against what they expect. The package covers nesting, default invoke, refusal, exceptions, a
 * duplicate name, a disabled class, context commands and event priorities.
 */
package dev.valvovia.slashcommand.framework.bot

import dev.valvovia.slashcommand.framework.annotations.Disabled
import dev.valvovia.slashcommand.framework.classes.CommandOption
import dev.valvovia.slashcommand.framework.classes.EventListener
import dev.valvovia.slashcommand.framework.classes.MessageContextCommand
import dev.valvovia.slashcommand.framework.classes.SlashCommand
import dev.valvovia.slashcommand.framework.classes.SlashSubCommand
import dev.valvovia.slashcommand.framework.classes.SlashSubGroupCommand
import dev.valvovia.slashcommand.framework.classes.UserContextCommand
import dev.valvovia.slashcommand.framework.interfaces.ICommandEventListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import net.dv8tion.jda.api.Permission
import net.dv8tion.jda.api.events.guild.GuildJoinEvent
import net.dv8tion.jda.api.events.interaction.command.MessageContextInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.UserContextInteractionEvent
import net.dv8tion.jda.api.events.session.ReadyEvent
import net.dv8tion.jda.api.interactions.commands.OptionType
import net.dv8tion.jda.api.interactions.commands.SlashCommandInteraction
import net.dv8tion.jda.api.interactions.commands.build.CommandData
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData
import net.dv8tion.jda.api.interactions.commands.context.MessageContextInteraction
import net.dv8tion.jda.api.interactions.commands.context.UserContextInteraction

/** What the test bot's classes ran, in order */
val seen = LinkedBlockingQueue<String>()

/** The commands that the listeners were told of as loaded */
val loaded: MutableSet<String> = ConcurrentHashMap.newKeySet()

/**
 * nsfw and the MESSAGE_MANAGE default permission are set so that the registration test can read
 * them back from the pushed data.
 */
class Roll : SlashCommand("roll", "Roll a die", listOf(
    CommandOption("sides", "Sides", OptionType.INTEGER, minValue = 2, maxValue = 100),
    CommandOption("style", "Style", OptionType.STRING, required = false),
), nsfw = true, defaultPermissions = listOf(Permission.MESSAGE_MANAGE)) {
    override suspend fun preRegistration() {
        // A single choice makes it visible that preRegistration, and not the constructor, filled
        // in the choices.
        options[1].choices = arrayOf("bold" to "bold")
    }

    override suspend fun invoke(event: SlashCommandInteraction) {
        seen += "roll"
    }
}

/**
 * Settings has no invoke of its own; it is reached only through its subcommand and its group.
 */
class Settings : SlashCommand("settings", "Settings")

class SettingsShow : SlashSubCommand("show", "Show", "settings") {
    override suspend fun invoke(event: SlashCommandInteraction) {
        seen += "settings show"
    }
}

class SettingsColor : SlashSubGroupCommand("color", "Colour", "settings")

/**
 * Its parent is the group "color", which gives the full name "settings color set".
 */
class SettingsColorSet : SlashSubCommand("set", "Set", "color", listOf(CommandOption("value", "Colour", OptionType.STRING))) {
    override suspend fun invoke(event: SlashCommandInteraction) {
        seen += "settings color set"
    }
}

/**
 * Keeps the default invoke, whose reply the test verifies.
 */
class Todo : SlashCommand("todo", "Not written")

class Locked : SlashCommand("locked", "Always refused") {
    /**
     * Returning false makes the framework report "Permission check failed" and skip invoke.
     */
    override suspend fun permissionCheck(event: SlashCommandInteraction) = false

    override suspend fun invoke(event: SlashCommandInteraction) {
        seen += "locked"
    }
}

class Broken : SlashCommand("broken", "Always throws") {
    /**
     * The message "bad input" becomes the entry "error broken bad input".
     */
    override suspend fun invoke(event: SlashCommandInteraction) = throw IllegalStateException("bad input")
}

/**
 * Twin and OtherTwin share the name "twin", and only one of them is registered.
 */
class Twin : SlashCommand("twin", "Takes a name")

class OtherTwin : SlashCommand("twin", "Takes the same name")

@Disabled
class Off : SlashCommand("off", "Disabled")

/**
 * The tests send this name in other letter cases, for example "WHO IS THIS".
 */
class WhoIs : UserContextCommand("Who is this") {
    override suspend fun invoke(event: UserContextInteractionEvent) {
        seen += "who is this"
    }
}

class Quote : MessageContextCommand("Quote") {
    override suspend fun invoke(event: MessageContextInteractionEvent) {
        seen += "quote"
    }
}

/**
 * Overrides only the load hooks, the executed hooks and the slash blocked and error hooks; the
 * test cases need no others.
 */
class Recorder : ICommandEventListener {
    override suspend fun slashCommandLoaded(command: SlashCommandData) {
        loaded += command.name
    }

    override suspend fun userContextCommandLoaded(command: CommandData) {
        loaded += command.name
    }

    override suspend fun messageContextCommandLoaded(command: CommandData) {
        loaded += command.name
    }

    override suspend fun slashCommandExecuted(event: SlashCommandInteraction) {
        seen += "executed ${event.fullCommandName}"
    }

    override suspend fun userContextCommandExecuted(event: UserContextInteraction) {
        seen += "executed ${event.name}"
    }

    override suspend fun messageContextCommandExecuted(event: MessageContextInteraction) {
        seen += "executed ${event.name}"
    }

    override suspend fun slashCommandBlocked(event: SlashCommandInteraction, reasons: List<String>) {
        seen += "blocked ${event.fullCommandName} $reasons"
    }

    override suspend fun slashCommandError(event: SlashCommandInteraction, error: Throwable) {
        seen += "error ${event.fullCommandName} ${error.message}"
    }
}

/**
 * The constructor argument is the priority, and higher values run first, so 5 comes before
 * LowReady's 1.
 */
class HighReady : EventListener<ReadyEvent>(5) {
    override suspend fun invoke(event: ReadyEvent) {
        seen += "high ready"
    }
}

class LowReady : EventListener<ReadyEvent>(1) {
    override suspend fun invoke(event: ReadyEvent) {
        seen += "low ready"
    }
}

/**
 * Its priority of 3 would place it between the other two ReadyEvent listeners, but preCondition
 * returning false means invoke never runs.
 */
class SkippedReady : EventListener<ReadyEvent>(3) {
    override suspend fun preCondition(event: ReadyEvent) = false

    override suspend fun invoke(event: ReadyEvent) {
        seen += "skipped ready"
    }
}

/**
 * It has the highest priority, 10, but only GuildJoinEvent reaches it, so it does not affect the
 * ReadyEvent order.
 */
class Join : EventListener<GuildJoinEvent>(10) {
    override suspend fun invoke(event: GuildJoinEvent) {
        seen += "join"
    }
}
