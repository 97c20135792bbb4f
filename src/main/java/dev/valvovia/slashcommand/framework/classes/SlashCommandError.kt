package dev.valvovia.slashcommand.framework.classes

/** Sent when an error occurs during the execution of a slash command, includes the event and the error causing throwable object **/
data class SlashCommandError<T>(val event: T, val error: Throwable): CommandEvent()
