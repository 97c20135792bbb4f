package dev.valvovia.slashcommand.framework.interfaces

import io.ktor.server.application.ApplicationCall
import io.ktor.util.AttributeKey
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

interface IAuthorization<T: Any> {
    /**
     * It will be good to use the name of class.
     */
    val name: String

    /**
     * It will be good to use the type of value.
     */
    val type: KClass<T>

    /**
     * @see AttributeKey
     */
    val key: AttributeKey<T> get() = Keys.forType(this.type)

    /**
     * It should validate and set value of the call attributes
     */
    suspend operator fun invoke(call: ApplicationCall)

    object Keys {
        // One key per type, cached by the class name of the type
        private val keyCache = ConcurrentHashMap<String, AttributeKey<*>>()

        /**
         * @see keyCache
         */
        @Suppress("UNCHECKED_CAST")
        fun <T: Any> forType(type: KClass<T>): AttributeKey<T> {
            // Keyed by the JVM class name, so two types with the same simple name still get
            // separate keys. Both calls for one type get the same key instance, which the
            // attribute map needs to find a stored value.
            val typeName = type.java.name

            // The map is concurrent, so when several threads ask at once one key wins and all
            // of them get it.
            return keyCache.getOrPut(typeName) {
                val name = "Authorization:${type.simpleName}"
                AttributeKey<Any>(name)
            } as AttributeKey<T>
        }
    }
}

/**
 * @return The requested instance. If the instance does not exist, it may throw an exception
 */
inline fun <reified T: Any> ApplicationCall.getAuthorization(): T {
    // A missing value gives null, and the cast to non-null T then throws, so callers get an
    // exception rather than null.
    return attributes.getOrNull(IAuthorization.Keys.forType(T::class)) as T
}

/**
 * It set the instance in the call. It can be later got back by [getAuthorization]
 */
inline fun <reified T: Any> ApplicationCall.setAuthorization(value: T) {
    // The key comes from the static type T, so storing a subtype under its supertype needs an
    // explicit type argument.
    attributes.put(IAuthorization.Keys.forType(T::class), value)
}
