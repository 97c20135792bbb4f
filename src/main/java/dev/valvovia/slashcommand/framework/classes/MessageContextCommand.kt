/*
 * Base for message context-menu commands, holding a name, default permissions and a flag to
 * disable them, plus a logger named after the concrete subclass.
 */
package dev.valvovia.slashcommand.framework.classes

import net.dv8tion.jda.api.Permission
import net.dv8tion.jda.api.events.interaction.command.MessageContextInteractionEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class MessageContextCommand(val name: String, val defaultPermissions: List<Permission> = emptyList(), val disableDefaultPermissions: Boolean = false) {
    val logger: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Allows every event unless a subclass overrides it.
     */
    open suspend fun permissionCheck(event: MessageContextInteractionEvent): Boolean = true
    abstract suspend fun invoke(event: MessageContextInteractionEvent)
}
