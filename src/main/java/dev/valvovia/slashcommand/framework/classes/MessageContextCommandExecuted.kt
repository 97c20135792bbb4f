package dev.valvovia.slashcommand.framework.classes

/** Sent when a message context menu command is executed, includes the event **/
data class MessageContextCommandExecuted<T>(val event: T): CommandEvent()
