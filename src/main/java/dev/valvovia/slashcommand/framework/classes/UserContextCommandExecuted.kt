package dev.valvovia.slashcommand.framework.classes

/** Sent when a user context menu command is executed, includes the event **/
data class UserContextCommandExecuted<T>(val event: T): CommandEvent()
