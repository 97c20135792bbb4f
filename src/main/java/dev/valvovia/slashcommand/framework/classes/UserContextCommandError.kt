package dev.valvovia.slashcommand.framework.classes

/** Sent when an error occurs during the execution of a user context menu command, includes the event the error causing throwable object **/
data class UserContextCommandError<T>(val event: T, val error: Throwable): CommandEvent()
