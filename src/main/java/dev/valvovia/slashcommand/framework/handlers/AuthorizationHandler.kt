/*
 * Finds the IAuthorization subtypes under the given package with Reflections, skips those marked
 * Disabled, and creates one instance of each. Each instance is mapped by its name to a suspend
 * ApplicationCall lambda that calls it, and getAuthorization returns that lambda or null.
 */
package dev.valvovia.slashcommand.framework.handlers

import dev.valvovia.slashcommand.framework.CustomClassLoader
import dev.valvovia.slashcommand.framework.annotations.Disabled
import dev.valvovia.slashcommand.framework.interfaces.IAuthorization
import io.ktor.server.application.ApplicationCall
import org.reflections.Reflections

class AuthorizationHandler(path: String) {

    private val authMap = mutableMapOf<String, suspend ApplicationCall.() -> Unit>()

    init {
        val reflections = Reflections(path)
        val authImplementations = reflections.getSubTypesOf(IAuthorization::class.java)
            .asSequence()
            .filterNot { it.isAnnotationPresent(Disabled::class.java) }
            .mapNotNull {
                // A Kotlin object reuses its singleton, and any other class needs a no-arg
                // constructor. If creation fails, it is logged and the class is left out.
                try {
                    (it.kotlin.objectInstance ?: it.getDeclaredConstructor().newInstance())
                } catch (e: Exception) {
                    CustomClassLoader.logger.error("Failed to load ${it.simpleName} | ${e.message}")
                    null
                }
            }.toList()

        authImplementations.forEach {
            // If two implementations share a name, the later one replaces the earlier one.
            authMap[it.name] = {
                it.invoke(this)
            }
        }
    }

    fun getAuthorization(name: String) = authMap[name]
}
