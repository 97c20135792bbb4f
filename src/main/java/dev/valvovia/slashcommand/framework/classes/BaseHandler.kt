/*
 * Handler base holding a late-assigned coroutine scope and an abstract load.
 */
package dev.valvovia.slashcommand.framework.classes

import kotlinx.coroutines.CoroutineScope

abstract class BaseHandler {
    lateinit var scope: CoroutineScope

    abstract fun load()
}
