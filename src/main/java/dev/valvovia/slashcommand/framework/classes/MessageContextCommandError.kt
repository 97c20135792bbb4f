package dev.valvovia.slashcommand.framework.classes

/** Sent when an error occurs during the execution of a message context menu command, includes the event and the error causing throwable object **/
data class MessageContextCommandError<T>(val event: T, val error: Throwable): CommandEvent()
