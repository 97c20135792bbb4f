package dev.valvovia.slashcommand.framework.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Marks a class that the framework leaves out when it loads a package.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Disabled
