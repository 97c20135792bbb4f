/*
 * Declares the example bot's commands as subclasses of the framework's command types, which the
 * framework finds by scanning the package. Subcommands and groups are attached by parent name
 * strings: "show" names "settings", the group "color" names "settings", and "set" names the group
 * "color", which gives /settings show and /settings color set. The two settings subcommands share
 * the file-level color variable. User and message context commands are matched by their display
 * name.
 */
package example

import dev.valvovia.slashcommand.framework.classes.CommandOption
import dev.valvovia.slashcommand.framework.classes.MessageContextCommand
import dev.valvovia.slashcommand.framework.classes.SlashCommand
import dev.valvovia.slashcommand.framework.classes.SlashSubCommand
import dev.valvovia.slashcommand.framework.classes.SlashSubGroupCommand
import dev.valvovia.slashcommand.framework.classes.UserContextCommand
import kotlin.random.Random
import net.dv8tion.jda.api.Permission
import net.dv8tion.jda.api.events.interaction.command.MessageContextInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.UserContextInteractionEvent
import net.dv8tion.jda.api.interactions.commands.OptionType
import net.dv8tion.jda.api.interactions.commands.SlashCommandInteraction

/** /roll sides style: options; the choices of style are filled in preRegistration. */
class Roll : SlashCommand("roll", "Roll a die", listOf(
    CommandOption("sides", "How many sides", OptionType.INTEGER, minValue = 2, maxValue = 100),
    CommandOption("style", "How to show the result", OptionType.STRING, required = false),
)) {
    /**
     * options[1] is "style" only because of the order of the constructor list; if the options are
     * reordered, these choices land on "sides".
     */
    override suspend fun preRegistration() {
        options[1].choices = arrayOf("plain" to "plain", "bold" to "bold")
    }

    override suspend fun invoke(event: SlashCommandInteraction) {
        // nextInt's upper bound is exclusive, so the +1 makes the range 1..sides; for sides = 6 it
        // yields 1 to 6. The !! relies on "sides" being a required option, and minValue 2 keeps
        // the range at two or more values.
        val roll = Random.nextInt(1, event.getOption("sides")!!.asInt + 1)
        // A missing style gives null and so the plain reply; only the exact string "bold" gives
        // bold text.
        event.reply(if (event.getOption("style")?.asString == "bold") "You rolled **$roll**" else "You rolled $roll").queue()
    }
}

/**
 * Held only in memory and shared by both settings subcommands, so a restart returns it to "blue".
 */
private var color = "blue"

/** /settings show and /settings color set: a subcommand and a subcommand group. */
class Settings : SlashCommand("settings", "Show or change the settings")

class SettingsShow : SlashSubCommand("show", "Show the settings", "settings") {
    override suspend fun invoke(event: SlashCommandInteraction) = event.reply("The colour is $color").queue()
}

class SettingsColor : SlashSubGroupCommand("color", "Colour settings", "settings")

/**
 * The parent is the group name "color", not "settings"; this is what places the subcommand at
 * /settings color set.
 */
class SettingsColorSet : SlashSubCommand("set", "Set the colour", "color",
    listOf(CommandOption("color", "The new colour", OptionType.STRING))) {
    override suspend fun invoke(event: SlashCommandInteraction) {
        // The option is required, so !! holds for interactions that Discord validated.
        color = event.getOption("color")!!.asString
        event.reply("The colour is now $color").queue()
    }
}

/** /todo keeps the default invoke. */
class Todo : SlashCommand("todo", "Not written yet")

/** /purge is refused to a member without Manage Messages. */
class Purge : SlashCommand("purge", "Clear the channel", defaultPermissions = listOf(Permission.MESSAGE_MANAGE)) {
    /**
     * member is null outside a guild, so the comparison with true refuses the command there as
     * well as for members without the permission.
     */
    override suspend fun permissionCheck(event: SlashCommandInteraction) =
        event.member?.hasPermission(Permission.MESSAGE_MANAGE) == true

    override suspend fun invoke(event: SlashCommandInteraction) = event.reply("Channel cleared").queue()
}

/** /divide a b throws when b is 0. */
class Divide : SlashCommand("divide", "Divide two whole numbers", listOf(
    CommandOption("a", "Dividend", OptionType.INTEGER),
    CommandOption("b", "Divisor", OptionType.INTEGER),
)) {
    /**
     * Long division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3. With b = 0 the
     * ArithmeticException leaves invoke and reaches the listeners as an error, where CommandLog
     * replies with its message.
     */
    override suspend fun invoke(event: SlashCommandInteraction) =
        event.reply("${event.getOption("a")!!.asLong / event.getOption("b")!!.asLong}").queue()
}

class WhoIs : UserContextCommand("Who is this") {
    override suspend fun invoke(event: UserContextInteractionEvent) =
        event.reply("That is ${event.target.name}, id ${event.target.id}").queue()
}

/**
 * contentRaw keeps mentions in their raw form; a message with no text, such as attachments only,
 * quotes as an empty "> " line.
 */
class Quote : MessageContextCommand("Quote") {
    override suspend fun invoke(event: MessageContextInteractionEvent) =
        event.reply("> ${event.target.contentRaw}\n- ${event.target.author.name}").queue()
}
