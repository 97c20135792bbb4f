package dev.valvovia.slashcommand.framework.classes

import dev.valvovia.slashcommand.framework.interfaces.IBaseCommand
import net.dv8tion.jda.api.Permission

abstract class SlashCommand(
    val name: String,
    val description: String,
    val options: List<CommandOption> = emptyList(),
    val nsfw: Boolean = false,
    val defaultPermissions: List<Permission> = emptyList(),
    val disableDefaultPermissions: Boolean = false
) : IBaseCommand {
    val subCommands = mutableMapOf<String, SlashSubCommand>()
    val groupCommands = mutableMapOf<String, SlashSubGroupCommand>()

    /**
     * @return the added subcommand, or null when its name is already taken
     */
    fun addSubCommand(subCommand: SlashSubCommand): SlashSubCommand? =
        subCommand.takeIf { subCommands.putIfAbsent(it.name, it) == null }

    /**
     * @return the added group, or null when its name is already taken
     */
    fun addCommandGroup(group: SlashSubGroupCommand): SlashSubGroupCommand? =
        group.takeIf { groupCommands.putIfAbsent(it.name, it) == null }
}
