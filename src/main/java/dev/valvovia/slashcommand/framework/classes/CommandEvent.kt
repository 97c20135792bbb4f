/*
 * Sealed root type, so every subclass must share this package and module.
 */
package dev.valvovia.slashcommand.framework.classes

sealed class CommandEvent
