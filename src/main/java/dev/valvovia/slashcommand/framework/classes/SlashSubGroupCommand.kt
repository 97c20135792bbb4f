package dev.valvovia.slashcommand.framework.classes

/**
 * The parent is the name of a [SlashCommand].
 */
abstract class SlashSubGroupCommand(
    val name: String,
    val description: String,
    val parent: String
) {
    val subcommands = mutableMapOf<String, SlashSubCommand>()
}
