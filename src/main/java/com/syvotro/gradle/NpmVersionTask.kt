/*
 * Collects the npm dependencies of the registered configurations and hands each one to a Gradle
 * worker. Callers register configuration providers through configurationToCheck before the task
 * runs. When check executes, it resolves each provider, keeps only the NpmDependency entries and
 * submits one CheckNpmPackageAction per dependency. Each submission carries the dependency's name
 * and version, the task's output directory and the network service.
 */
package com.syvotro.gradle

import com.syvotro.gradle.service.NetworkService
import org.gradle.api.DefaultTask
import org.gradle.api.artifacts.Configuration
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.workers.WorkerExecutor
import org.jetbrains.kotlin.gradle.targets.js.npm.NpmDependency
import javax.inject.Inject

abstract class NpmVersionTask : DefaultTask() {

    @get:OutputDirectory
    abstract val outputDirectory: DirectoryProperty

    @get:Internal
    abstract val networkService: Property<NetworkService>

    @get:Inject
    abstract val workerExecutor: WorkerExecutor

    private val configurations = mutableListOf<Provider<Configuration>>()

    fun configurationToCheck(configuration: Provider<Configuration>) {
        configurations += configuration
    }

    @TaskAction
    fun check() {
        val queue = workerExecutor.noIsolation()
        // Nothing removes duplicates from the flattened list, so a dependency declared in two
        // registered configurations is submitted twice.
        configurations.flatMap { it.get().allDependencies.filterIsInstance<NpmDependency>() }.forEach { dependency ->
            queue.submit(CheckNpmPackageAction::class.java) {
                dependencyName.set(dependency.name)
                dependencyVersion.set(dependency.version)
                outputDirectory.set(this@NpmVersionTask.outputDirectory)
                networkService.set(this@NpmVersionTask.networkService)
            }
        }
    }
}
