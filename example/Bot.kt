/*
 * Configures a JDA bot from environment variables, gives its builder to SlashCommandFramework with
 * the package "example", starts that package's schedulers, and then connects. The framework loads
 * the command, listener and scheduler classes from that package, so the classes below and those in
 * Commands.kt are picked up by package rather than referenced here. CommandLog receives the
 * framework's command hooks: it logs every load and run, and it replies privately to the user when
 * a command is blocked or throws. Greeter reacts to guild joins, and Heartbeat logs once every ten
 * seconds.
 */
package example

import dev.valvovia.slashcommand.framework.SlashCommandFramework
import dev.valvovia.slashcommand.framework.classes.CoroutineScheduler
import dev.valvovia.slashcommand.framework.classes.EventListener
import dev.valvovia.slashcommand.framework.handlers.Schedulers
import dev.valvovia.slashcommand.framework.interfaces.ICommandEventListener
import kotlin.time.Duration.Companion.seconds
import net.dv8tion.jda.api.JDABuilder
import net.dv8tion.jda.api.events.guild.GuildJoinEvent
import net.dv8tion.jda.api.interactions.callbacks.IReplyCallback
import net.dv8tion.jda.api.interactions.commands.SlashCommandInteraction
import net.dv8tion.jda.api.interactions.commands.build.CommandData
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData
import net.dv8tion.jda.api.interactions.commands.context.MessageContextInteraction
import net.dv8tion.jda.api.interactions.commands.context.UserContextInteraction
import net.dv8tion.jda.api.requests.RestConfig
import net.dv8tion.jda.api.utils.SessionControllerAdapter

/**
 * An example bot. DISCORD_REST_URL and DISCORD_GATEWAY_URL point it at the Discord stand-in in
 * stubs/; without them it talks to Discord. GLOBAL_COMMANDS=false registers its commands per guild.
 */
fun main() {
    // requireNotNull throws IllegalArgumentException with the message "Set DISCORD_TOKEN" when the
    // variable is unset, so nothing else is configured without a token.
    val builder = JDABuilder.createDefault(requireNotNull(System.getenv("DISCORD_TOKEN")) { "Set DISCORD_TOKEN" })
    // The REST base URL is overridden only when the variable is set; otherwise JDA keeps its
    // default endpoint.
    System.getenv("DISCORD_REST_URL")?.let { builder.setRestConfig(RestConfig().setBaseUrl(it)) }
    // A session controller whose getGateway returns the fixed URL makes JDA connect there instead
    // of looking up the gateway address.
    System.getenv("DISCORD_GATEWAY_URL")?.let { url ->
        builder.setSessionController(object : SessionControllerAdapter() {
            override fun getGateway() = url
        })
    }
    // Commands stay global unless GLOBAL_COMMANDS is exactly "false"; unset, "FALSE" or "0" all
    // keep global registration. This has to run before build, because the framework adds its
    // listeners to the builder.
    SlashCommandFramework(builder, "example", System.getenv("GLOBAL_COMMANDS") != "false")
    // Schedulers start here, before build, so Heartbeat's first log can come before the bot is
    // connected.
    Schedulers.loadAll("example")
    builder.build()
}

/** Logs each hook, and tells the user when a command is blocked or fails. */
class CommandLog : ICommandEventListener {
    /**
     * joinToString uses ", " as its separator, so reasons ["Permission check failed"] reply "You
     * may not use this command: Permission check failed"; the reply is ephemeral and only the user
     * sees it.
     */
    private fun blocked(event: IReplyCallback, name: String, reasons: List<String>) {
        logger.info("Blocked $name: $reasons")
        event.reply("You may not use this command: ${reasons.joinToString()}").setEphemeral(true).queue()
    }

    /**
     * A throwable whose message is null is shown as "Something went wrong: null".
     */
    private fun failed(event: IReplyCallback, name: String, error: Throwable) {
        logger.info("$name failed: $error")
        event.reply("Something went wrong: ${error.message}").setEphemeral(true).queue()
    }

    override suspend fun slashCommandLoaded(command: SlashCommandData) = logger.info("Loaded /${command.name}")
    override suspend fun userContextCommandLoaded(command: CommandData) = logger.info("Loaded user command ${command.name}")
    override suspend fun messageContextCommandLoaded(command: CommandData) = logger.info("Loaded message command ${command.name}")

    /**
     * fullCommandName includes any group and subcommand, so a nested command logs as "Ran
     * /settings color set".
     */
    override suspend fun slashCommandExecuted(event: SlashCommandInteraction) = logger.info("Ran /${event.fullCommandName}")
    override suspend fun userContextCommandExecuted(event: UserContextInteraction) = logger.info("Ran ${event.name}")
    override suspend fun messageContextCommandExecuted(event: MessageContextInteraction) = logger.info("Ran ${event.name}")

    /**
     * Slash commands are reported with a leading "/" and the full name, while context commands use
     * their bare display name.
     */
    override suspend fun slashCommandBlocked(event: SlashCommandInteraction, reasons: List<String>) =
        blocked(event, "/${event.fullCommandName}", reasons)
    override suspend fun userContextCommandBlocked(event: UserContextInteraction, reasons: List<String>) =
        blocked(event, event.name, reasons)
    override suspend fun messageContextCommandBlocked(event: MessageContextInteraction, reasons: List<String>) =
        blocked(event, event.name, reasons)

    override suspend fun slashCommandError(event: SlashCommandInteraction, error: Throwable) =
        failed(event, "/${event.fullCommandName}", error)
    override suspend fun userContextCommandError(event: UserContextInteraction, error: Throwable) =
        failed(event, event.name, error)
    override suspend fun messageContextCommandError(event: MessageContextInteraction, error: Throwable) =
        failed(event, event.name, error)
}

/** Greets each guild that the bot joins. */
class Greeter : EventListener<GuildJoinEvent>() {
    /**
     * The join is logged even when the guild has no system channel; in that case the safe calls
     * skip sending and no greeting is posted.
     */
    override suspend fun invoke(event: GuildJoinEvent) {
        logger.info("Joined ${event.guild.name}")
        event.guild.systemChannel?.sendMessage("Hello, ${event.guild.name}!")?.queue()
    }
}

/** Logs each run. */
class Heartbeat : CoroutineScheduler(10.seconds) {
    /**
     * With a zero initial delay the first log comes as soon as the scheduler starts, then about
     * every 10 seconds plus the time the log takes.
     */
    override suspend fun invoke() = logger.info("Still running")
}
