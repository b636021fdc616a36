/*
 * Adds an npmVersions task, but only once the Kotlin Multiplatform plugin is applied. A build-wide
 * network service aimed at the public npm registry is registered and handed to the task. The task
 * also declares that it uses this service, so Gradle tracks the service's use. When the task is
 * configured, the runtime dependency configuration of each JS target's main compilation is passed
 * to it.
 */
package com.syvotro.gradle

import com.syvotro.gradle.service.NetworkService
import io.ktor.http.HttpHeaders
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.kotlin.dsl.getByType
import org.gradle.kotlin.dsl.register
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.jetbrains.kotlin.gradle.plugin.KotlinPlatformType

class NpmVersionsPlugin : Plugin<Project> {

    override fun apply(target: Project) {
        target.plugins.withId("org.jetbrains.kotlin.multiplatform") {
            val kotlin = target.extensions.getByType<KotlinMultiplatformExtension>()

            // registerIfAbsent returns the existing service when another project already
            // registered this name; the parameter block runs only on first registration.
            val networkProvider = target.gradle.sharedServices.registerIfAbsent(
                "npmNetworkService",
                NetworkService::class.java,
            ) {
                parameters.baseUrl.set("https://registry.npmjs.org/")
                // Requests npm's abbreviated install metadata format instead of the full package
                // document.
                parameters.additionalHeaders.put(HttpHeaders.Accept, "application/vnd.npm.install-v1+json")
            }

            val task = target.tasks.register<NpmVersionTask>("npmVersions") {
                // The task is never up to date, so every run queries the registry again.
                outputs.upToDateWhen { false }

                group = "help"

                outputDirectory.set(target.layout.buildDirectory.dir("intermediates/gradle-npm-version"))

                networkService.set(networkProvider)
                usesService(networkProvider)
            }

            // targets.all also covers targets added after this point; non-JS targets are skipped.
            task.configure {
                kotlin.targets.all {
                    if (platformType != KotlinPlatformType.js) return@all

                    val compilation = compilations.getByName("main")
                    // A null runtime configuration name falls back to the compile dependency
                    // configuration.
                    val runtimeConfiguration = compilation.runtimeDependencyConfigurationName
                        ?: compilation.compileDependencyConfigurationName

                    val runtimeConfigurationProvider = target.configurations.named(runtimeConfiguration)

                    configurationToCheck(runtimeConfigurationProvider)
                }
            }
        }
    }
}
