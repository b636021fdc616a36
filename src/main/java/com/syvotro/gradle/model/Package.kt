/*
 * Serializable record pairing a name with its current and available version strings, both
 * required.
 */
package com.syvotro.gradle.model

import kotlinx.serialization.Serializable

@Serializable
data class Package(
    val name: String,
    val currentVersion: String,
    val availableVersion: String,
)
