/*
 * Checks that ChatterRunner runs a binary directly, returning its exit code and output, with -1 on
 * timeout, and that the bundled release manifest exposes its tag. The second test loads the
 * manifest class again in a child-first class loader, so its static initializer reads a blank tag
 * written into the work folder and fails.
 */
package com.intellij.code.provenance.core.chatter

import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ChatterTest {
  private val workDir: Path = Files.createTempDirectory("work")

  @Test
  fun `the binary runs without a shell and gives its exit code and output, a timeout gives -1`() {
    // `$HOME` comes back literally, so the arguments reach echo without a shell expanding them;
    // exit code 0, empty stderr, not timed out.
    assertEquals(ChatterResult(0, "hi \$HOME\n", "", false), ChatterRunner(Path.of("/bin/echo")).run(listOf("hi", "\$HOME"), workDir))
    // sleep 5 outlives the 200 ms timeout, so the result reports -1 and timedOut.
    val result = ChatterRunner(Path.of("/bin/sleep")).run(listOf("5"), workDir, timeoutMs = 200)
    assertEquals(-1, result.exitCode)
    assertTrue(result.timedOut)
  }

  @Test
  fun `the bundled manifest gives its tag, a blank tag throws`() {
    assertEquals("v1.2", ChatterBundledManifest.version)

    workDir.resolve("chatter-release-assets.json").writeText("""{"tag": "  "}""")
    val name = ChatterBundledManifest::class.java.name
    val classes = ChatterBundledManifest::class.java.protectionDomain.codeSource.location
    // Loads the manifest class again, with this manifest first on its class path.
    val loader = object : URLClassLoader(arrayOf(workDir.toUri().toURL(), classes), javaClass.classLoader) {
      // Only the manifest class is defined by this loader, so its static initializer runs again;
      // every other class comes from the parent, so shared types stay the same.
      override fun loadClass(className: String, resolve: Boolean): Class<*> =
        if (className == name) findLoadedClass(className) ?: findClass(className) else super.loadClass(className, resolve)

      // Resources are looked up in the work folder first, so the blank manifest shadows the
      // bundled one.
      override fun getResource(resource: String): URL? = findResource(resource) ?: super.getResource(resource)
    }
    // Initializing the class fails, and the ExceptionInInitializerError wraps the
    // IllegalArgumentException raised for the blank tag.
    val error = assertThrows<ExceptionInInitializerError> { Class.forName(name, true, loader) }
    assertInstanceOf(IllegalArgumentException::class.java, error.cause)
  }
}
