/*
 * A Gradle build service that holds one Ktor CIO client, which decodes JSON response bodies. get
 * sends a GET to the configured base URL with the given path segments appended and each configured
 * extra header added. The response is returned to the caller with no status check. Gradle calls
 * close when it releases the service, and close shuts the client down.
 */
package com.syvotro.gradle.service

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.appendPathSegments
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

abstract class NetworkService : BuildService<NetworkService.Params>, AutoCloseable {

    interface Params : BuildServiceParameters {
        val baseUrl: Property<String>
        val additionalHeaders: MapProperty<String, String>
    }

    // Registry documents hold more keys than the models.
    private val client = HttpClient(CIO) {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    }

    suspend fun get(vararg pathSegments: String): HttpResponse =
        client.get(parameters.baseUrl.get()) {
            url { appendPathSegments(*pathSegments) }
            // The headers are read from the parameters on each call, so every request sends the
            // whole configured map.
            parameters.additionalHeaders.get().forEach { (name, value) -> header(name, value) }
        }

    override fun close() = client.close()
}
