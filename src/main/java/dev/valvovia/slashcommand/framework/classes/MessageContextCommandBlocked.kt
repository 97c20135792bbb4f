/*
 * Carries an event together with the reasons it was blocked.
 */
package dev.valvovia.slashcommand.framework.classes

data class MessageContextCommandBlocked<T>(val event: T, val reasons: List<String>) : CommandEvent()
