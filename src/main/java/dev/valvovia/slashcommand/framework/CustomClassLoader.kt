package dev.valvovia.slashcommand.framework

import dev.valvovia.slashcommand.framework.annotations.Disabled
import org.reflections.Reflections
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object CustomClassLoader {
    val logger: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Create instances of all subtypes of [T] found in a package
     * @param path the path to the package
     * @return a list of instances; Kotlin objects are reused, other classes are created with their no-arg constructor
     **/
    inline fun <reified T> loadClasses(path: String): List<T> = Reflections(path)
        .getSubTypesOf(T::class.java)
        .asSequence()
        // Filter out disabled classes with the Disabled annotation
        .filterNot { it.isAnnotationPresent(Disabled::class.java) }
        .mapNotNull {
            // Catches Exception only, so one class without a usable no-arg constructor is logged
            // and skipped instead of aborting the whole load; Errors still propagate.
            try {
                val kotlinObject = it.kotlin.objectInstance
                // Objects must be returned as their singleton, since calling their private
                // constructor would create a second instance.
                if (kotlinObject != null) return@mapNotNull kotlinObject
                // If the class is not a Kotlin object, create a new instance
                return@mapNotNull it.getDeclaredConstructor().newInstance()
            } catch (e: Exception) {
                // Only the message is logged, not the stack trace.
                logger.error("Failed to load ${it.simpleName} | ${e.message}")
                return@mapNotNull null
            }
        }
        .toList()
}
