/*
 * Holds one command option's name, description and JDA type, with required and autocomplete flags,
 * choice pairs and nullable length and value bounds; only choices is reassignable.
 */
package dev.valvovia.slashcommand.framework.classes

import net.dv8tion.jda.api.interactions.commands.OptionType

class CommandOption(
    val name: String,
    val description: String,
    val type: OptionType,
    val required: Boolean = true,
    val autoComplete: Boolean = false,
    var choices: Array<Pair<String, Any>> = arrayOf(),
    val minLength: Int? = null,
    val maxLength: Int? = null,
    val minValue: Long? = null,
    val maxValue: Long? = null,
)
