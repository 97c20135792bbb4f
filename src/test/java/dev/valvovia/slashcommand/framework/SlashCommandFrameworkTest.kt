/*
 * Drives SlashCommandFramework against the test bot package using mocked JDA objects. start
 * collects the listeners the framework registers on a mocked builder, and the tests then call
 * those handlers directly. pushed captures the command data sent through a mocked update action
 * and checks that it is queued once. run reads entries from the bot's shared seen queue in order
 * and checks that nothing extra follows. The tests cover registration details, global versus
 * per-guild pushing, dispatch to commands, subcommands and groups, blocking, errors, context
 * commands and event priority.
 */
package dev.valvovia.slashcommand.framework

import dev.valvovia.slashcommand.framework.bot.loaded
import dev.valvovia.slashcommand.framework.bot.seen
import dev.valvovia.slashcommand.framework.handlers.CommandHandler
import dev.valvovia.slashcommand.framework.handlers.EventHandler
import io.mockk.Runs
import io.mockk.every
import io.mockk.just
import io.mockk.mockk
import io.mockk.slot
import io.mockk.verify
import java.util.concurrent.TimeUnit
import net.dv8tion.jda.api.JDABuilder
import net.dv8tion.jda.api.Permission
import net.dv8tion.jda.api.events.guild.GuildJoinEvent
import net.dv8tion.jda.api.events.interaction.command.MessageContextInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.UserContextInteractionEvent
import net.dv8tion.jda.api.events.session.ReadyEvent
import net.dv8tion.jda.api.interactions.commands.Command
import net.dv8tion.jda.api.interactions.commands.OptionType
import net.dv8tion.jda.api.interactions.commands.build.CommandData
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData
import net.dv8tion.jda.api.requests.restaction.CommandListUpdateAction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SlashCommandFrameworkTest {
    /**
     * JUnit's default per-method lifecycle builds a new instance per test, so each test gets a
     * fresh framework; seen and loaded are top-level and shared across tests.
     */
    private val listeners = start(globalCommands = true)
    /**
     * single() fails if the framework registered zero CommandHandlers or more than one.
     */
    private val commands = listeners.filterIsInstance<CommandHandler>().single()
    private val events = listeners.filterIsInstance<EventHandler>().single()

    /** Starts the framework on the test bot's package as a bot does; returns the listeners it adds to JDA */
    private fun start(globalCommands: Boolean): List<Any> {
        val builder = mockk<JDABuilder>()
        val listeners = mutableListOf<Any>()
        // args[0] is the vararg array; nulls are dropped, and the builder is returned so chained
        // calls keep working.
        every { builder.addEventListeners(*anyVararg()) } answers {
            listeners.addAll((args[0] as Array<*>).filterNotNull())
            builder
        }
        SlashCommandFramework(builder, "dev.valvovia.slashcommand.framework.bot", globalCommands)
        return listeners
    }

    /** The command data that [send] pushes to Discord with one queued update */
    private fun pushed(send: (CommandListUpdateAction) -> Unit): List<CommandData> {
        // The slot keeps the collection from the last addCommands call, and verify requires
        // exactly one queue() on the action.
        val action = mockk<CommandListUpdateAction>()
        val data = slot<Collection<CommandData>>()
        every { action.addCommands(capture(data)) } returns action
        every { action.queue() } just Runs
        send(action)
        verify(exactly = 1) { action.queue() }
        return data.captured.toList()
    }

    /** Runs [block] and returns the [count] things the test bot ran then, checking that nothing more ran */
    private fun run(count: Int, block: () -> Unit): List<String?> {
        block()
        // poll returns null after 5 s, so a missing entry fails the comparison instead of hanging.
        // The 200 ms poll that follows must also come back null, which catches extra runs such as
        // SkippedReady.
        return List(count) { seen.poll(5, TimeUnit.SECONDS) }.also {
            assertNull(seen.poll(200, TimeUnit.MILLISECONDS))
        }
    }

    /**
     * The mock is relaxed so that reply and other unstubbed calls return mocks. fullCommandName
     * joins the non-null parts the way Discord does, for example "settings color set".
     */
    private fun slash(name: String, group: String? = null, subcommand: String? = null) =
        mockk<SlashCommandInteractionEvent>(relaxed = true) {
            every { this@mockk.name } returns name
            every { subcommandGroup } returns group
            every { subcommandName } returns subcommand
            every { fullCommandName } returns listOfNotNull(name, group, subcommand).joinToString(" ")
        }

    @Test
    fun `on READY every loaded command is pushed once to the application`() {
        // Of the mock's members only jda.updateCommands is stubbed, so this path reaches no guild.
        val data = pushed { action -> commands.onReady(mockk { every { jda.updateCommands() } returns action }) }
        // The @Disabled command is left out, and of two commands with one name only the first is kept
        assertEquals(
            listOf("Quote", "Who is this", "broken", "locked", "roll", "settings", "todo", "twin"),
            data.map { it.name }.sorted()
        )
        val roll = data.single { it.name == "roll" } as SlashCommandData
        val (sides, style) = roll.options
        // minValue and maxValue come back as Long, hence 2L and 100L.
        assertEquals(listOf(OptionType.INTEGER, true, 2L, 100L), listOf(sides.type, sides.isRequired, sides.minValue, sides.maxValue))
        assertEquals(listOf("bold"), style.choices.map { it.asString }, "choices set in preRegistration")
        // nsfw and the MESSAGE_MANAGE default permission are carried over from Roll's constructor
        // arguments.
        assertEquals(listOf(true, Permission.MESSAGE_MANAGE.rawValue), listOf(roll.isNSFW, roll.defaultPermissions.permissionsRaw))
        val settings = data.single { it.name == "settings" } as SlashCommandData
        assertEquals(listOf("show"), settings.subcommands.map { it.name })
        assertEquals(listOf("color" to listOf("set")), settings.subcommandGroups.map { it.name to it.subcommands.map { sub -> sub.name } })
        assertEquals(listOf(Command.Type.USER, Command.Type.MESSAGE), listOf("Who is this", "Quote").map { name -> data.single { it.name == name }.type })
        // Global commands already reach a guild joined later
        commands.onGuildJoin(mockk())
        // Each loaded command is told to the command event listeners
        repeat(50) { if (loaded.size < data.size) Thread.sleep(100) }
        assertEquals(data.map { it.name }.toSet(), loaded)
    }

    @Test
    fun `with guild commands, READY pushes them to every guild, and to a guild joined later`() {
        // A second framework is built with per-guild registration; only its CommandHandler is used
        // here.
        val handler = start(globalCommands = false).filterIsInstance<CommandHandler>().single()
        val ready = pushed { action ->
            handler.onReady(mockk { every { jda.guilds } returns listOf(mockk { every { updateCommands() } returns action }) })
        }
        val joined = pushed { action -> handler.onGuildJoin(mockk { every { guild.updateCommands() } returns action }) }
        // 8 matches the number of commands in the global list, so nothing is lost by pushing per
        // guild.
        assertEquals(8, ready.size)
        assertEquals(ready.map { it.name }, joined.map { it.name })
    }

    @Test
    fun `an interaction runs its command, subcommand or group subcommand, then tells the listeners`() {
        // Each pair shows the command ran first and the listeners were told afterwards.
        assertEquals(listOf("roll", "executed roll"), run(2) { commands.onSlashCommandInteraction(slash("roll")) })
        assertEquals(listOf("settings show", "executed settings show"),
            run(2) { commands.onSlashCommandInteraction(slash("settings", subcommand = "show")) })
        assertEquals(listOf("settings color set", "executed settings color set"),
            run(2) { commands.onSlashCommandInteraction(slash("settings", "color", "set")) })
    }

    @Test
    fun `a command that keeps the default invoke replies that it is not implemented`() {
        val todo = slash("todo")
        assertEquals(listOf("executed todo"), run(1) { commands.onSlashCommandInteraction(todo) })
        verify { todo.reply("This command is not implemented yet!") }
    }

    @Test
    fun `a refused permission check blocks the command before invoke`() {
        // The reasons list prints through List.toString, hence "[Permission check failed]", and no
        // "locked" entry shows that invoke never ran.
        assertEquals(listOf("blocked locked [Permission check failed]"), run(1) { commands.onSlashCommandInteraction(slash("locked")) })
    }

    @Test
    fun `an exception from invoke reaches the listeners as an error`() {
        // Only the error entry arrives; there is no "executed broken" entry.
        assertEquals(listOf("error broken bad input"), run(1) { commands.onSlashCommandInteraction(slash("broken")) })
    }

    @Test
    fun `user and message context commands run by their name in any case`() {
        // "WHO IS THIS" still reaches WhoIs, while the executed entry repeats the name exactly as
        // the event gave it.
        val user = mockk<UserContextInteractionEvent>(relaxed = true) { every { name } returns "WHO IS THIS" }
        assertEquals(listOf("who is this", "executed WHO IS THIS"), run(2) { commands.onUserContextInteraction(user) })
        val message = mockk<MessageContextInteractionEvent>(relaxed = true) { every { name } returns "quote" }
        assertEquals(listOf("quote", "executed quote"), run(2) { commands.onMessageContextInteraction(message) })
    }

    @Test
    fun `an event reaches the listeners of its type by priority, behind their preCondition`() {
        // HighReady (5) runs before LowReady (1), and SkippedReady (3) is filtered out by its
        // preCondition. Join (10) does not appear because a ReadyEvent mock is not an instance of
        // GuildJoinEvent.
        assertEquals(listOf("high ready", "low ready"), run(2) { events.onEvent(mockk<ReadyEvent>()) })
        assertEquals(listOf("join"), run(1) { events.onEvent(mockk<GuildJoinEvent>()) })
    }
}
