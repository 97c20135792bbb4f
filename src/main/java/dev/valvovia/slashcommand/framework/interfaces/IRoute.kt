/*
 * Exposes a route's path and method, both read on each access from the Route annotation on the
 * implementing class.
 */
package dev.valvovia.slashcommand.framework.interfaces

import dev.valvovia.slashcommand.framework.annotations.Route
import dev.valvovia.slashcommand.framework.annotations.RouteMethod
import org.slf4j.Logger
import org.slf4j.LoggerFactory

interface IRoute {
    val logger: Logger get() = LoggerFactory.getLogger(javaClass)
    
    val path: String get() = properties.path
    val method: RouteMethod get() = properties.method

    /**
     * The class must declare Route itself, because inherited annotations are not seen here.
     */
    private val properties: Route get() {
        return javaClass.getDeclaredAnnotation(Route::class.java)
    }
}
