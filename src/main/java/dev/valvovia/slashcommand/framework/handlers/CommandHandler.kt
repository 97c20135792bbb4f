/*
 * Loads command classes from a class path, builds their Discord command definitions, registers
 * them, and routes incoming interactions back to the matching command object. `load` fills three
 * name-keyed maps and the `commandsToRegister` queue. The JDA ready and guild-join callbacks later
 * send that queue to Discord, so `load` has to run before the ready event to have any effect.
 * Interaction callbacks look commands up in the same maps and run them in the given coroutine
 * scope. `commandBody` then reports each run to `commandEventHandler` as blocked, executed or
 * failed.
 */
package dev.valvovia.slashcommand.framework.handlers

import dev.valvovia.slashcommand.framework.CustomClassLoader
import dev.valvovia.slashcommand.framework.classes.CommandEvent
import dev.valvovia.slashcommand.framework.classes.CommandOption
import dev.valvovia.slashcommand.framework.classes.MessageContextCommand
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandBlocked
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandError
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandExecuted
import dev.valvovia.slashcommand.framework.classes.MessageContextCommandLoaded
import dev.valvovia.slashcommand.framework.classes.SlashCommand
import dev.valvovia.slashcommand.framework.classes.SlashCommandBlocked
import dev.valvovia.slashcommand.framework.classes.SlashCommandError
import dev.valvovia.slashcommand.framework.classes.SlashCommandExecuted
import dev.valvovia.slashcommand.framework.classes.SlashCommandLoaded
import dev.valvovia.slashcommand.framework.classes.SlashSubCommand
import dev.valvovia.slashcommand.framework.classes.SlashSubGroupCommand
import dev.valvovia.slashcommand.framework.classes.UserContextCommand
import dev.valvovia.slashcommand.framework.classes.UserContextCommandBlocked
import dev.valvovia.slashcommand.framework.classes.UserContextCommandError
import dev.valvovia.slashcommand.framework.classes.UserContextCommandExecuted
import dev.valvovia.slashcommand.framework.classes.UserContextCommandLoaded
import dev.valvovia.slashcommand.framework.interfaces.IBaseCommand

import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import net.dv8tion.jda.api.Permission
import net.dv8tion.jda.api.events.guild.GuildJoinEvent
import net.dv8tion.jda.api.events.interaction.command.MessageContextInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.UserContextInteractionEvent
import net.dv8tion.jda.api.events.session.ReadyEvent
import net.dv8tion.jda.api.hooks.ListenerAdapter
import net.dv8tion.jda.api.interactions.commands.Command
import net.dv8tion.jda.api.interactions.commands.DefaultMemberPermissions
import net.dv8tion.jda.api.interactions.commands.build.CommandData
import net.dv8tion.jda.api.interactions.commands.build.Commands
import net.dv8tion.jda.api.interactions.commands.build.OptionData
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData
import net.dv8tion.jda.api.interactions.commands.build.SubcommandData
import net.dv8tion.jda.api.interactions.commands.build.SubcommandGroupData

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A JDA listener that owns all command registries. `globalCommands` chooses whether the queued
 * commands go to the bot's global command list or to each guild separately.
 */
class CommandHandler(
    private val scope: CoroutineScope,
    val globalCommands: Boolean,
) : ListenerAdapter() {
    companion object {
        /**
         * Holds the handler constructed most recently, set by `init`. Reading it before any
         * handler exists throws `UninitializedPropertyAccessException`, because the property is
         * `lateinit`.
         */
        lateinit var instance: CommandHandler
    }

    internal val logger: Logger = LoggerFactory.getLogger(this::class.java)
    /**
     * Receives every loaded, blocked, executed and error event emitted by this file.
     */
    internal val commandEventHandler = CommandEventHandler()
    /**
     * Keyed by the command's exact name, which is also the key `getCommand` uses for `event.name`.
     */
    internal val registeredSlashCommands = mutableMapOf<String, SlashCommand>()
    /**
     * Keyed by the lowercased command name, so `onUserContextInteraction` must lowercase the event
     * name before looking it up.
     */
    private val registeredUserContextCommands = mutableMapOf<String, UserContextCommand>()
    private val registeredMessageContextCommands = mutableMapOf<String, MessageContextCommand>()
    /**
     * A concurrent queue, because `load` adds to it while JDA callbacks read it. Each call to
     * `onReady` or `onGuildJoin` sends its whole current contents.
     */
    internal val commandsToRegister = ConcurrentLinkedQueue<CommandData>()

    init {
        instance = this
    }

    /**
     * runBlocking keeps the caller waiting until every class is loaded and queued. The
     * loaded events are launched on scope and may still be running when this returns.
     */
    fun load(classPath: String) = runBlocking {
        // Runs before any command is loaded, so it comes before every loaded event that the steps
        // below emit.
        commandEventHandler.load(classPath)
        suspend fun loadSubCommand(command: SlashCommand, element: SlashSubCommand) {
            // `in values` compares by equality with the subcommands already attached, not by name.
            if (element in command.subCommands.values) {
                logger.warn("subcommand ${element::class.java.simpleName} already registered")
            } else {
                // When addSubCommand returns null, no log entry is produced.
                command.addSubCommand(element)?.apply {
                    logger.info("SubCommand ${element::class.java.simpleName} was registered successfully.")
                }
            }
        }
        // Follows the same duplicate and null-result rules as `loadSubCommand`, but applied to the
        // parent's `groupCommands`.
        suspend fun loadGroupCommand(command: SlashCommand, element: SlashSubGroupCommand) {
            if (element in command.groupCommands.values) {
                logger.warn("subcommand group ${element::class.java.simpleName} already registered")
            } else {
                // When addCommandGroup returns null, no log entry is produced.
                command.addCommandGroup(element)?.apply {
                    logger.info("SubGroupCommand ${element::class.java.simpleName} was registered successfully.")
                }
            }
        }
        suspend fun loadCommand(element: SlashCommand) {
            // `preRegistration` runs even for a command that is then rejected as a duplicate.
            element.preRegistration()
            // Duplicates are detected by name, the key of registeredSlashCommands, so only a
            // command that is registered gets its data built.
            if (element.name in registeredSlashCommands) {
                logger.warn("command ${element::class.java.simpleName} already registered")
            } else {
                // The single built instance is the one that is both queued and carried by the
                // loaded event.
                val builtCommand = buildSlashCommand(element)
                registeredSlashCommands[element.name] = element
                commandsToRegister.add(builtCommand)
                // The loaded event is emitted asynchronously, so the log line below can appear
                // before listeners have seen the event.
                scope.launch {
                    commandEventHandler.emitEvent(SlashCommandLoaded(builtCommand))
                }
                logger.info("Command ${element::class.java.simpleName} was registered successfully.")
            }
        }

        // Every loaded subcommand gets `preRegistration` here, once and before it is attached
        // anywhere; group commands get no such call in this method.
        val subCommands = CustomClassLoader.loadClasses<SlashSubCommand>(classPath)
        subCommands.forEach { it.preRegistration() }
        // Groups and subcommands are loaded once up front, then matched against each parent
        // command by their `parent` name below.
        val groupCommands = CustomClassLoader.loadClasses<SlashSubGroupCommand>(classPath)

        // Group and sub commands are attached to their parent before the parent is built and registered
        loadCommands<SlashCommand>(classPath) { command ->
            groupCommands.filter { it.parent == command.name }.forEach { group ->
                // A subcommand whose parent is a group is joined to that group
                subCommands.filter { it.parent == group.name }.forEach { group.subcommands[it.name] = it }
                // The group is attached only after its subcommands are filled in, so
                // `buildSlashCommand` later sees the full group.
                loadGroupCommand(command, group)
            }
            // Matching is by name only. A subcommand whose `parent` equals both a group name and
            // this command's name is attached to both.
            subCommands.filter { it.parent == command.name }.forEach { loadSubCommand(command, it) }
            // Comes last so the built data includes every group and subcommand attached above.
            loadCommand(command)
        }
        // The keys are lowercased names, so "Report" and "report" collide: the second one loaded
        // is only logged as already registered.
        loadAndRegisterContextCommand<UserContextCommand, CommandData>(
            classPath,
            ::buildContextCommand,
            registeredUserContextCommands,
            { event -> UserContextCommandLoaded(event) },
            { command -> command.name.lowercase() }
        )
        loadAndRegisterContextCommand<MessageContextCommand, CommandData>(
            classPath,
            ::buildMessageContextCommand,
            registeredMessageContextCommands,
            { event -> MessageContextCommandLoaded(event) },
            { command -> command.name.lowercase() }
        )
    }

    /**
     * Creates the instances of `T` found under `packageName` and passes them one by one, in the
     * loader's order, to `registerFunction`, suspending between them.
     */
    private suspend inline fun <reified T : Any> loadCommands(
        packageName: String,
        noinline registerFunction: suspend (T) -> Unit
    ) {
        CustomClassLoader.loadClasses<T>(packageName).forEach { command ->
            registerFunction(command)
        }
    }

    /**
     * Shared by the user and message context commands. `buildCommand` and `createEvent` turn a
     * command into its data and loaded event, and `keySelector` supplies the map key used to
     * detect duplicates.
     */
    private suspend inline fun <reified T : Any, R : CommandData> loadAndRegisterContextCommand(
        classPath: String,
        crossinline buildCommand: (T) -> R,
        registeredCommands: MutableMap<String, T>,
        crossinline createEvent: (R) -> CommandEvent,
        crossinline keySelector: (T) -> String
    ) {
        // `buildCommand` is called twice for a new command: once for the event and once for the
        // queue. That makes two separate `CommandData` objects. The event is also built for
        // duplicates, but never emitted for them.
        val registerFunction: suspend (T) -> Unit = { command ->
            val apiEvent = createEvent(buildCommand(command))
            if (keySelector(command) !in registeredCommands.keys) {
                registeredCommands[keySelector(command)] = command
                commandsToRegister.add(buildCommand(command))
                scope.launch {
                    commandEventHandler.emitEvent(apiEvent)
                }
                logger.info("${T::class.java.simpleName} ${command::class.java.simpleName} was registered successfully.")
            } else {
                logger.warn("${T::class.java.simpleName} ${command::class.java.simpleName} already registered")
            }
        }

        loadCommands(
            classPath,
            registerFunction
        )
    }

    internal fun buildContextCommand(command: UserContextCommand): CommandData {
        // Builds a user context-menu entry with the command's name and permission settings, and no
        // options.
        val commandData = Commands.context(Command.Type.USER, command.name)
        commandData.applyDefaultPermissions(command.disableDefaultPermissions, command.defaultPermissions)
        return commandData
    }

    internal fun buildMessageContextCommand(command: MessageContextCommand): CommandData {
        val commandData = Commands.context(Command.Type.MESSAGE, command.name)
        commandData.applyDefaultPermissions(command.disableDefaultPermissions, command.defaultPermissions)
        return commandData
    }

    /**
     * Turns a `SlashCommand` and everything attached to it into JDA `SlashCommandData`.
     */
    internal fun buildSlashCommand(command: SlashCommand): SlashCommandData {
        val builtCommand = Commands.slash(command.name, command.description)

        if (command.groupCommands.isNotEmpty()) {
            builtCommand.addSubcommandGroups(buildGroupCommands(command.groupCommands))
        }

        if (command.subCommands.isNotEmpty()) {
            builtCommand.addSubcommands(buildSubCommands(command.subCommands))
        }

        // The command's own options are used only when it has no groups and no subcommands.
        // Example: a command with one subcommand and two options is built with just the
        // subcommand.
        if (command.groupCommands.isEmpty() && command.subCommands.isEmpty()) {
            builtCommand.addOptions(buildCommandOptions(command.options))
        }
        builtCommand.isNSFW = command.nsfw
        builtCommand.applyDefaultPermissions(command.disableDefaultPermissions, command.defaultPermissions)

        return builtCommand
    }

    private fun buildGroupCommands(commands: Map<String, SlashSubGroupCommand>): List<SubcommandGroupData> {
        // Map keys are ignored and each entry's own `name` is used, so a key differing from the
        // name has no effect on the built data.
        return commands.map { (_, groupCommand) ->
            SubcommandGroupData(groupCommand.name, groupCommand.description).apply {
                addSubcommands(buildSubCommands(groupCommand.subcommands))
            }
        }
    }

    private fun buildSubCommands(commands: Map<String, SlashSubCommand>): List<SubcommandData> {
        return commands.map { (_, subCommand) ->
            SubcommandData(subCommand.name, subCommand.description).apply {
                addOptions(buildCommandOptions(subCommand.options))
            }
        }
    }

    /**
     * Extracts option data to add command options of certain type.
     */
    private fun buildCommandOptions(options: List<CommandOption>): List<OptionData> {
        // Each choice value must be a `String`, `Double` or `Long`. An `Int` 5, for example,
        // throws `IllegalArgumentException`, and that exception propagates out of `load`.
        return options.map { opt ->
            OptionData(opt.type, opt.name, opt.description, opt.required, opt.autoComplete).apply {
                opt.choices.forEach { (name, value) ->
                    when (value) {
                        is String -> addChoice(name, value)
                        is Double -> addChoice(name, value)
                        is Long -> addChoice(name, value)
                        else -> throw IllegalArgumentException("Invalid choice type: ${value::class.simpleName}")
                    }
                }
                // Each length or value limit is set only when it is non-null; null leaves the JDA
                // default.
                opt.minLength?.let { setMinLength(it) }
                opt.maxLength?.let { setMaxLength(it) }
                opt.minValue?.let { setMinValue(it) }
                opt.maxValue?.let { setMaxValue(it) }
            }
        }
    }

    private fun CommandData.applyDefaultPermissions(
        disableDefaultPermissions: Boolean,
        defaultPermissions: List<Permission>
    ) {
        // The disable flag wins over the list: with it set, `defaultPermissions` is ignored.
        setDefaultPermissions(
            if (disableDefaultPermissions) DefaultMemberPermissions.DISABLED
            else DefaultMemberPermissions.enabledFor(defaultPermissions)
        )
    }

    /**
     * Routes an interaction by its parts. Example: "/config set" has name "config", subcommand
     * "set" and no group, so it resolves to the "set" entry under "config". A group with no
     * subcommand name gives null.
     */
    private fun getCommand(event: SlashCommandInteractionEvent): IBaseCommand? {
        val name = event.name
        val subcommandName = event.subcommandName
        val subcommandGroup = event.subcommandGroup

        return when {
            subcommandName == null && subcommandGroup == null -> {
                registeredSlashCommands[name]
            }
            subcommandName != null && subcommandGroup == null -> {
                registeredSlashCommands[name]?.subCommands?.get(subcommandName)
            }
            subcommandName != null && subcommandGroup != null -> {
                // Group subcommands are looked up in the group's own `subcommands` map, which
                // `load` filled, not in the parent's `subCommands`.
                registeredSlashCommands[name]?.groupCommands?.get(subcommandGroup)?.subcommands?.get(subcommandName)
            }
            else -> {
                null
            }
        }
    }

    override fun onReady(event: ReadyEvent) {
        if (globalCommands) {
            // `updateCommands` replaces the bot's existing global command list with exactly the
            // queued commands.
            event.jda.updateCommands().addCommands(commandsToRegister).queue()
        } else {
            // Covers only the guilds JDA knows about at ready time; guilds joined later are
            // handled by `onGuildJoin`.
            event.jda.guilds.forEach {
                it.updateCommands().addCommands(commandsToRegister).queue()
            }
        }
    }

    override fun onGuildJoin(event: GuildJoinEvent) {
        // In global mode a new guild already gets the global commands, so nothing is sent.
        if (!globalCommands) {
            event.guild.updateCommands().addCommands(commandsToRegister).queue()
        }
    }

    override fun onSlashCommandInteraction(event: SlashCommandInteractionEvent) {
        // Interactions with no matching registered command are ignored, and no event is emitted
        // for them.
        val command = getCommand(event) ?: return
 
        // The command runs in the coroutine scope, so the JDA event thread is released
        // immediately.
        scope.launch {
            slashCommandBody(command, event, this@CommandHandler)
        }
    }

    override fun onUserContextInteraction(event: UserContextInteractionEvent) {
        // Lowercased to match the keys that `load` stored.
        val command = registeredUserContextCommands[event.name.lowercase()] ?: return
        scope.launch {
            userContextBody(command, event, this@CommandHandler)
        }
    }

    override fun onMessageContextInteraction(event: MessageContextInteractionEvent) {
        val command = registeredMessageContextCommands[event.name.lowercase()] ?: return
 
        scope.launch {
            messageContextBody(command, event, this@CommandHandler)
        }
    }
}

/**
 * Runs permissionCheck, then invoke, and tells the listeners whether the command was blocked,
 * executed or failed.
 */
private suspend fun commandBody(
    handler: CommandHandler,
    name: String,
    permissionCheck: suspend () -> Boolean,
    invoke: suspend () -> Unit,
    blocked: (List<String>) -> CommandEvent,
    executed: () -> CommandEvent,
    error: (Throwable) -> CommandEvent,
) {
    // A failed permission check emits a blocked event with a fixed reason, and the command is
    // never invoked.
    if (!permissionCheck()) return handler.commandEventHandler.emitEvent(blocked(listOf("Permission check failed")))
    try {
        invoke()
    } catch (e: Exception) {
        handler.logger.error("Command $name failed", e)
        return handler.commandEventHandler.emitEvent(error(e))
    }
    // Reached only when `invoke` returned normally.
    handler.commandEventHandler.emitEvent(executed())
}

/**
 * `fullCommandName` is used in the failure log, so a subcommand appears with its parent, e.g.
 * "config set".
 */
private suspend fun slashCommandBody(command: IBaseCommand, event: SlashCommandInteractionEvent, handler: CommandHandler) =
    commandBody(handler, event.fullCommandName, { command.permissionCheck(event) }, { command(event) },
        { SlashCommandBlocked(event, it) }, { SlashCommandExecuted(event) }, { SlashCommandError(event, it) })

/**
 * Uses the same `commandBody` flow as slash commands, with user-context events, and logs by
 * `event.name`.
 */
private suspend fun userContextBody(command: UserContextCommand, event: UserContextInteractionEvent, handler: CommandHandler) =
    commandBody(handler, event.name, { command.permissionCheck(event) }, { command(event) },
        { UserContextCommandBlocked(event, it) }, { UserContextCommandExecuted(event) }, { UserContextCommandError(event, it) })

/**
 * Same as the user variant, but with message-context events.
 */
private suspend fun messageContextBody(command: MessageContextCommand, event: MessageContextInteractionEvent, handler: CommandHandler) =
    commandBody(handler, event.name, { command.permissionCheck(event) }, { command.invoke(event) },
        { MessageContextCommandBlocked(event, it) }, { MessageContextCommandExecuted(event) }, { MessageContextCommandError(event, it) })
