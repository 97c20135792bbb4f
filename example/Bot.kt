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
    val builder = JDABuilder.createDefault(requireNotNull(System.getenv("DISCORD_TOKEN")) { "Set DISCORD_TOKEN" })
    System.getenv("DISCORD_REST_URL")?.let { builder.setRestConfig(RestConfig().setBaseUrl(it)) }
    System.getenv("DISCORD_GATEWAY_URL")?.let { url ->
        builder.setSessionController(object : SessionControllerAdapter() {
            override fun getGateway() = url
        })
    }
    SlashCommandFramework(builder, "example", System.getenv("GLOBAL_COMMANDS") != "false")
    Schedulers.loadAll("example")
    builder.build()
}

/** Logs each hook, and tells the user when a command is blocked or fails. */
class CommandLog : ICommandEventListener {
    private fun tell(event: IReplyCallback, text: String) = event.reply(text).setEphemeral(true).queue()

    override suspend fun slashCommandLoaded(command: SlashCommandData) = logger.info("Loaded /${command.name}")
    override suspend fun userContextCommandLoaded(command: CommandData) = logger.info("Loaded user command ${command.name}")
    override suspend fun messageContextCommandLoaded(command: CommandData) = logger.info("Loaded message command ${command.name}")

    override suspend fun slashCommandExecuted(event: SlashCommandInteraction) = logger.info("Ran /${event.fullCommandName}")
    override suspend fun userContextCommandExecuted(event: UserContextInteraction) = logger.info("Ran ${event.name}")
    override suspend fun messageContextCommandExecuted(event: MessageContextInteraction) = logger.info("Ran ${event.name}")

    override suspend fun slashCommandBlocked(event: SlashCommandInteraction, reasons: List<String>) {
        logger.info("Blocked /${event.fullCommandName}: $reasons")
        tell(event, "You may not use this command: ${reasons.joinToString()}")
    }
    override suspend fun userContextCommandBlocked(event: UserContextInteraction, reasons: List<String>) {
        logger.info("Blocked ${event.name}: $reasons")
        tell(event, "You may not use this command: ${reasons.joinToString()}")
    }
    override suspend fun messageContextCommandBlocked(event: MessageContextInteraction, reasons: List<String>) {
        logger.info("Blocked ${event.name}: $reasons")
        tell(event, "You may not use this command: ${reasons.joinToString()}")
    }

    override suspend fun slashCommandError(event: SlashCommandInteraction, error: Throwable) {
        logger.info("/${event.fullCommandName} failed: $error")
        tell(event, "Something went wrong: ${error.message}")
    }
    override suspend fun userContextCommandError(event: UserContextInteraction, error: Throwable) {
        logger.info("${event.name} failed: $error")
        tell(event, "Something went wrong: ${error.message}")
    }
    override suspend fun messageContextCommandError(event: MessageContextInteraction, error: Throwable) {
        logger.info("${event.name} failed: $error")
        tell(event, "Something went wrong: ${error.message}")
    }
}

/** Greets each guild that the bot joins. */
class Greeter : EventListener<GuildJoinEvent>() {
    override suspend fun invoke(event: GuildJoinEvent) {
        logger.info("Joined ${event.guild.name}")
        event.guild.systemChannel?.sendMessage("Hello, ${event.guild.name}!")?.queue()
    }
}

/** Logs each run. */
class Heartbeat : CoroutineScheduler(10.seconds) {
    override suspend fun invoke() = logger.info("Still running")
}
