/*
 * Runtime-retained annotation carrying a name, readable by reflection while running.
 */
package dev.valvovia.slashcommand.framework.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.RUNTIME)
annotation class Auth(val name: String)
