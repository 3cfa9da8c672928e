/*
 * Stand-in for the part of Gradle's Kotlin DSL (org.gradle.kotlin.dsl) that the plugin calls, and no
 * more: no registry serves that module. Each member hands on to the Gradle API it is named after.
 */
package org.gradle.kotlin.dsl

import kotlin.reflect.KClass

import org.gradle.api.Action
import org.gradle.api.NamedDomainObjectCollection
import org.gradle.api.NamedDomainObjectProvider
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.ExternalModuleDependency
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.model.ObjectFactory
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.plugins.ExtraPropertiesExtension
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider

inline fun <reified T : Any> ExtensionContainer.create(name: String): T = create(name, T::class.java)

inline fun <reified T : Any> ExtensionContainer.getByType(): T = getByType(T::class.java)

inline fun <reified T : Task> TaskContainer.register(
    name: String,
    noinline configuration: T.() -> Unit,
): TaskProvider<T> = register(name, T::class.java, Action { it.configuration() })

fun <S : T, T : Any> NamedDomainObjectCollection<T>.named(name: String, type: KClass<S>): NamedDomainObjectProvider<S> =
    named(name, type.java)

inline fun <reified T : org.gradle.api.Named> ObjectFactory.named(name: String): T = named(T::class.java, name)

operator fun <T : Any> NamedDomainObjectCollection<T>.get(name: String): T = getByName(name)

val ExtensionAware.extra: ExtraPropertiesExtension
    get() = extensions.extraProperties

fun Project.dependencies(configuration: DependencyHandlerScope.() -> Unit) =
    DependencyHandlerScope(dependencies).configuration()

/**
 * Receiver of [dependencies]: adds a dependency and configures it with a lambda.
 */
class DependencyHandlerScope(private val dependencies: DependencyHandler) {
    fun add(
        configuration: String,
        dependencyNotation: String,
        dependencyConfiguration: ExternalModuleDependency.() -> Unit,
    ): ExternalModuleDependency =
        (dependencies.create(dependencyNotation) as ExternalModuleDependency).also {
            it.dependencyConfiguration()
            dependencies.add(configuration, it)
        }
}
