package dev.valvovia.slashcommand.framework.classes

import net.dv8tion.jda.api.interactions.commands.build.CommandData

/** Sent when a message context menu command is loaded, includes the Discord command data **/
data class MessageContextCommandLoaded(val cmd: CommandData): CommandEvent()
