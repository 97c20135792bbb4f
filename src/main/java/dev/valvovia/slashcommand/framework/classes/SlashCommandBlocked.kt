package dev.valvovia.slashcommand.framework.classes

/** Sent when a slash command execution is blocked, includes the event and a list of reasons why it was blocked **/
data class SlashCommandBlocked<T>(val event: T, val reasons: List<String>): CommandEvent()
