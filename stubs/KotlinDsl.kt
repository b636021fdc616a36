// Stand-in for the two Gradle Kotlin DSL functions the plugin imports; no registry here serves that jar.
package org.gradle.kotlin.dsl

import org.gradle.api.Action
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.tasks.TaskContainer

inline fun <reified T : Any> ExtensionContainer.getByType(): T = getByType(T::class.java)

inline fun <reified T : org.gradle.api.Task> TaskContainer.register(name: String, configuration: Action<in T>) =
    register(name, T::class.java, configuration)
