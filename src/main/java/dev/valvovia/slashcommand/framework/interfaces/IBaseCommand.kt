package dev.valvovia.slashcommand.framework.interfaces

import net.dv8tion.jda.api.interactions.commands.SlashCommandInteraction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

interface IBaseCommand {
    /**
     * The getter runs on each access and looks the logger up by the runtime class.
     */
    val logger: Logger get() = LoggerFactory.getLogger(javaClass)

    /**
     * @return <code>false</code> if the execution is not allowed
     */
    suspend fun permissionCheck(event: SlashCommandInteraction): Boolean = true

    /**
     * This function is called before the command is registered.
     */
    suspend fun preRegistration() {}

    /**
     * Implementations that do not override this reply with an ephemeral notice, visible only to
     * the invoking user.
     */
    suspend operator fun invoke(event: SlashCommandInteraction) {
        event.reply("This command is not implemented yet!").setEphemeral(true).queue()
    }

}
