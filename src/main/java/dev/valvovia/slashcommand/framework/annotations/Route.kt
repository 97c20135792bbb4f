package dev.valvovia.slashcommand.framework.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Path and method of an [dev.valvovia.slashcommand.framework.interfaces.IRoute], read at run time.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Route(val path: String, val method: RouteMethod)
