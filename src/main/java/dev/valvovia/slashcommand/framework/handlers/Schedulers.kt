/*
 * Finds scheduler classes in a package with ClassGraph, creates an instance of each, stores it in
 * schedulerInstances under its runtime class, and starts it. Classes annotated Disabled are
 * skipped, and a class that fails to load or build is logged and left out. get looks up one
 * instance by reified type, getAll returns a copy of the map, and shutdownAll stops every stored
 * instance, so loadAll must run first.
 */
package dev.valvovia.slashcommand.framework.handlers

import dev.valvovia.slashcommand.framework.CustomClassLoader
import dev.valvovia.slashcommand.framework.annotations.Disabled
import dev.valvovia.slashcommand.framework.classes.CoroutineScheduler
import dev.valvovia.slashcommand.framework.interfaces.IScheduler

import io.github.classgraph.ClassGraph

import kotlin.reflect.KClass

import org.slf4j.LoggerFactory

object Schedulers {

    private val logger = LoggerFactory.getLogger(this::class.java)
    val schedulerInstances = mutableMapOf<KClass<out CoroutineScheduler>, CoroutineScheduler>()

    fun loadAll(packagePath: String) {
        val loadedSchedulers: List<CoroutineScheduler> = try {
            ClassGraph()
                .enableAllInfo()
                .acceptPackages(packagePath)
                .scan().use { scanResult ->
                    val foundClasses = if (CoroutineScheduler::class.java.isInterface) {
                        scanResult.getClassesImplementing(CoroutineScheduler::class.java)
                    } else {
                        scanResult.getSubclasses(CoroutineScheduler::class.java)
                    }
                    foundClasses
                        .filter { !it.hasAnnotation(Disabled::class.java.name) }
                        .mapNotNull { classInfo ->
                            try {
                                val javaClass = classInfo.loadClass()
                                val kClass = javaClass.kotlin
                                // A Kotlin object declaration supplies its existing singleton; any
                                // other class needs a no-argument constructor, otherwise the
                                // exception is logged and mapNotNull drops the class.
                                kClass.objectInstance as? CoroutineScheduler ?: javaClass.getDeclaredConstructor()
                                    .newInstance() as CoroutineScheduler
                            } catch (e: Exception) {
                                CustomClassLoader.logger.error("Failed to load ${classInfo.simpleName}: ${e.message}")
                                e.printStackTrace()
                                null
                            }
                        }
                        .toList()
                }
        } catch (e: Exception) {
            CustomClassLoader.logger.error("Error while scanning for classes: ${e.message}", e)
            emptyList()
        }

        loadedSchedulers.forEach { scheduler ->
            try {
                // The scheduler is stored before start runs, so one whose start throws stays
                // registered and shutdownAll still stops it.
                schedulerInstances[scheduler::class] = scheduler
                scheduler.start()
            } catch (e: Exception) {
                logger.error("Error while registering ${scheduler::class.simpleName}", e)
            }
        }
    }

    fun shutdownAll() {
        for (scheduler in schedulerInstances.values) {
            scheduler.stop()
        }
    }

    inline fun <reified T : CoroutineScheduler> get(): T {
        // Only an exact runtime class matches, so asking for a supertype finds nothing and throws.
        return schedulerInstances[T::class] as? T ?: throw IllegalArgumentException(
            "No Scheduler instance found for ${T::class.simpleName}"
        )
    }

    fun getAll(): Map<KClass<out IScheduler>, IScheduler> {
        return schedulerInstances.toMap()
    }
}
