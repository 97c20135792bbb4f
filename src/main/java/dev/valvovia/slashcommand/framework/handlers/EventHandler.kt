package dev.valvovia.slashcommand.framework.handlers

import dev.valvovia.slashcommand.framework.CustomClassLoader
import dev.valvovia.slashcommand.framework.classes.EventListener
import kotlin.reflect.KClass
import kotlin.reflect.full.allSupertypes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.dv8tion.jda.api.events.GenericEvent
import net.dv8tion.jda.api.hooks.EventListener as JDAEventListener

/**
 * Hands each JDA event to the loaded [EventListener]s of its type, higher priority first.
 */
class EventHandler(private val scope: CoroutineScope) : JDAEventListener {
    private val listeners = mutableListOf<Pair<KClass<*>, EventListener<GenericEvent>>>()

    @Suppress("UNCHECKED_CAST")
    fun load(packageName: String) {
        CustomClassLoader.loadClasses<EventListener<*>>(packageName).forEach { listener ->
            // The event type T that the listener was declared for
            val eventType = listener::class.allSupertypes
                .first { it.classifier == EventListener::class }.arguments.first().type!!.classifier as KClass<*>
            listeners.add(eventType to listener as EventListener<GenericEvent>)
        }
        listeners.sortByDescending { it.second.priority }
    }

    override fun onEvent(event: GenericEvent) {
        val matching = listeners.filter { it.first.isInstance(event) }.map { it.second }
        if (matching.isEmpty()) return
        // Runs on the framework's scope so JDA's thread is not held
        scope.launch {
            matching.forEach { if (it.preCondition(event)) it.invoke(event) }
        }
    }
}
