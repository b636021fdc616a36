/*
 * Holds a name and version string pair that kotlinx.serialization can encode or decode.
 */
package com.syvotro.gradle.model

import kotlinx.serialization.Serializable

@Serializable
data class NpmResponse(
    val name: String,
    val version: String,
)
