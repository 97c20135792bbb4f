package dev.valvovia.slashcommand.framework.classes

import dev.valvovia.slashcommand.framework.interfaces.IBaseCommand

/**
 * The parent is the name of a [SlashCommand], or of a [SlashSubGroupCommand] for a subcommand in a group.
 */
abstract class SlashSubCommand(
    val name: String,
    val description: String,
    val parent: String,
    val options: List<CommandOption> = emptyList()
) : IBaseCommand
