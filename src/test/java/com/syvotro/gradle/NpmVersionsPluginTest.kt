/*
 * JUnit tests that drive the plugin through the helpers in Example.kt. They check that the
 * npmVersions task appears only alongside the multiplatform plugin and sits in the help group.
 * They also check that a run writes one JSON file per npm dependency, and that an unknown package
 * makes the run throw.
 */
package com.syvotro.gradle

import org.gradle.testfixtures.ProjectBuilder
import org.gradle.workers.WorkerExecutionException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class NpmVersionsPluginTest {

    @Test
    fun `needs the multiplatform plugin`() {
        val plain = ProjectBuilder.builder().build()
        plain.pluginManager.apply("com.syvotro.npm-versions")
        assertNull(plain.tasks.findByName("npmVersions"))
        assertEquals("help", multiplatformProject().tasks.getByName("npmVersions").group)
    }

    @Test
    fun `writes each dependency's versions`() {
        val files = runNpmVersions(multiplatformProject("left-pad:1.2.0", "@types/node:18.0.0"))
        // The slash in a scoped name is escaped in the file name, and sorting places @ before l,
        // so the @types/node file comes first.
        assertEquals(listOf("@types%2Fnode.json", "left-pad.json"), files.map { it.name })
        // Only the prefix of the @types/node document is checked, so its available version is not
        // asserted, while the left-pad document is compared in full.
        assertTrue(files[0].readText().startsWith("""{"name":"@types/node","currentVersion":"18.0.0","availableVersion":"""))
        assertEquals("""{"name":"left-pad","currentVersion":"1.2.0","availableVersion":"1.3.0"}""", files[1].readText())
    }

    @Test
    fun `fails on an unknown package`() {
        assertThrows<WorkerExecutionException> { runNpmVersions(multiplatformProject("no-such-package-syvotro-0:1.0.0")) }
    }
}
