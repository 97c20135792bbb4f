package dev.valvovia.slashcommand.framework.classes

/** Sent when a slash command is executed, includes the event **/
data class SlashCommandExecuted<T>(val event: T): CommandEvent()
