/*
 * Abstract base for user context menu commands: a subclass gives a name and permission settings
 * and implements invoke to handle a UserContextInteractionEvent.
 */
package dev.valvovia.slashcommand.framework.classes

import net.dv8tion.jda.api.Permission
import net.dv8tion.jda.api.events.interaction.command.UserContextInteractionEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class UserContextCommand(
    val name: String,
    val defaultPermissions: List<Permission> = emptyList(),
    val disableDefaultPermissions: Boolean = false
) {
    val logger: Logger = LoggerFactory.getLogger(this.javaClass)

    /**
     * Allows every event unless a subclass overrides it.
     */
    open suspend fun permissionCheck(event: UserContextInteractionEvent): Boolean = true

    abstract suspend operator fun invoke(event: UserContextInteractionEvent)
}
