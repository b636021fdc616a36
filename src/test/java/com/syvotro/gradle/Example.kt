// The start: Gradle's ProjectBuilder, in place of a Gradle build, applies the plugin and runs npmVersions.
package com.syvotro.gradle

import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.internal.operations.BuildOperationContext
import org.gradle.internal.operations.BuildOperationDescriptor
import org.gradle.internal.operations.BuildOperationRunner
import org.gradle.internal.operations.RunnableBuildOperation
import org.gradle.internal.work.WorkerLeaseService
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import java.io.File
import kotlin.system.exitProcess

/**
 * Builds an in-memory project, applies the Kotlin multiplatform plugin and then the npm-versions
 * plugin, adds a Node.js JS target and declares each argument as a jsMain npm dependency.
 */
fun multiplatformProject(vararg dependencies: String): Project {
    val project = ProjectBuilder.builder().build()
    project.pluginManager.apply("org.jetbrains.kotlin.multiplatform")
    project.pluginManager.apply("com.syvotro.npm-versions")
    val kotlin = project.extensions.getByType(KotlinMultiplatformExtension::class.java)
    kotlin.js { nodejs() }
    kotlin.sourceSets.getByName("jsMain").dependencies {
        // Each argument is split at its last colon, so a scoped name keeps its at sign and slash:
        // @types/node:18.0.0 gives the name @types/node and the version 18.0.0. An argument with
        // no colon supplies the whole string as both.
        dependencies.forEach { implementation(npm(it.substringBeforeLast(':'), it.substringAfterLast(':'))) }
    }
    return project
}

fun runNpmVersions(project: Project): List<File> {
    val task = project.tasks.getByName("npmVersions") as NpmVersionTask
    // The directory is created first because listFiles returns null for a missing directory, and
    // the !! at the end would then throw.
    val output = task.outputDirectory.get().asFile.apply { mkdirs() }
    val services = (project as ProjectInternal).services
    // The task's actions are run by hand inside a worker thread lease and a build operation, which
    // normally surround task execution in a Gradle build.
    services.get(WorkerLeaseService::class.java).runAsWorkerThread {
        services.get(BuildOperationRunner::class.java).run(object : RunnableBuildOperation {
            override fun run(context: BuildOperationContext) {
                task.actions.forEach { it.execute(task) }
                // await blocks until every queued action has finished and rethrows worker
                // failures, which is how the unknown-package test sees its exception.
                task.workerExecutor.await()
            }
            override fun description() = BuildOperationDescriptor.displayName(task.path)
        })
    }
    return output.listFiles()!!.sorted()
}

// Gradle's threads are not daemons, so the JVM is ended here, as Gradle's launcher does.
fun main(args: Array<String>) {
    try {
        // Each argument is a name:version pair, and every file the run writes is printed as text.
        runNpmVersions(multiplatformProject(*args)).forEach { println(it.readText()) }
    } catch (e: Exception) {
        e.printStackTrace()
        exitProcess(1)
    }
    exitProcess(0)
}
