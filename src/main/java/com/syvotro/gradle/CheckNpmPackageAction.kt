/*
 * Looks up the latest published version of one npm package through the shared network service and
 * writes a JSON record with the version the build declares beside that latest version. execute
 * blocks on the suspending lookup, then writes the record to a file in the output directory. The
 * file is named after the package with encodeURLPathPart applied, plus ".json".
 */
package com.syvotro.gradle

import com.syvotro.gradle.model.NpmResponse
import com.syvotro.gradle.model.Package
import com.syvotro.gradle.service.NetworkService
import io.ktor.client.call.body
import io.ktor.http.encodeURLPathPart
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.gradle.api.provider.Property
import org.gradle.api.file.DirectoryProperty
import org.gradle.workers.WorkAction
import org.gradle.workers.WorkParameters

internal abstract class CheckNpmPackageAction : WorkAction<CheckNpmPackageAction.Params> {

    interface Params : WorkParameters {
        val dependencyName: Property<String>
        val dependencyVersion: Property<String>
        val outputDirectory: DirectoryProperty
        val networkService: Property<NetworkService>
    }

    override fun execute() {
        val outputDirectory = parameters.outputDirectory
        val dependencyName = parameters.dependencyName.get()

        // runBlocking lets the synchronous execute wait on the suspending request until the
        // response body has been read.
        val response = runBlocking { getLatestVersion(dependencyName) }

        val outputFile = outputDirectory.asFile.get()
            .resolve(dependencyName.encodeURLPathPart() + ".json")

        outputFile.bufferedWriter().use {
            // Arguments in order: the registry's name, the version declared by the build and the
            // registry's latest version.
            val pkg = Package(response.name, parameters.dependencyVersion.get(), response.version)
            it.write(
                Json.encodeToString(Package.serializer(), pkg),
            )
        }
    }

    private suspend fun getLatestVersion(packageName: String): NpmResponse {
        val networkService = parameters.networkService.get()

        // Asks the service for the "latest" tag; body() converts the response into NpmResponse.
        val response = networkService.get(packageName, "latest")

        return response.body()
    }
}
