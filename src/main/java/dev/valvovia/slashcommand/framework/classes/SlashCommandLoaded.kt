package dev.valvovia.slashcommand.framework.classes

import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData

/** Sent when a slash command is loaded, includes the Discord command data **/
data class SlashCommandLoaded(val cmd: SlashCommandData): CommandEvent()
