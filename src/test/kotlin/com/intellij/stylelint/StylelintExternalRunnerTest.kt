/*
 * Runs StylelintExternalRunner with the stylelint package under node_modules on real CSS files,
 * checking reported errors, fixed output and configuration failures. lint rewrites a.css and
 * stylelint.json in one temp directory on every call, so each call lints only its own CSS and
 * config. It resolves the PsiFile through TestHost.project, so TestHost.start must run before the
 * first lint.
 */
package com.intellij.stylelint

import com.intellij.idea.TestHost
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.lang.javascript.linter.JSLinterInput
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Runs the real stylelint that .ci/run installs in node_modules. */
class StylelintExternalRunnerTest {
  private val dir = Files.createTempDirectory("styles")
  /**
   * Resolved against the working directory, so node_modules must sit in the directory the tests
   * run from.
   */
  private val stylelint = NodePackage(Path.of("node_modules/stylelint").toAbsolutePath().toString())

  @AfterEach
  fun tearDown() = TestHost.stop()

  /**
   * fix selects a fixing run, whose result the test casts to StylelintFixResult. The runner result
   * must be non-null.
   */
  private fun lint(css: String, config: String, fix: Boolean = false) = run {
    val file = dir.resolve("a.css").apply { writeText(css) }
    val configFile = dir.resolve("stylelint.json").apply { writeText(config) }
    val psiFile = PsiManager.getInstance(TestHost.project!!).findFile(LocalFileSystem.getInstance().findFileByNioFile(file)!!)!!
    StylelintExternalRunner(false, fix).execute(JSLinterInput(TestHost.project!!, psiFile, css, StylelintState(stylelint, configFile.toString())))!!
  }

  @Test
  fun `stylelint reports errors, fixes, and a broken configuration for the whole file`() {
    assertTrue(stylelint.isValid, "stylelint is installed in node_modules by .ci/run")
    TestHost.start("light", dir.toString())
    val errors = lint("a{color:#ggg}", """{"rules":{"color-no-invalid-hex":true}}""").errors
    assertEquals(listOf(1 to "color-no-invalid-hex"), errors.map { it.line to it.code })

    val fixed = lint("a{color:#ffffff}", """{"rules":{"color-hex-length":"short"}}""", fix = true)
    assertEquals("a{color:#fff}", (fixed as StylelintFixResult).fixedContent)

    // A truncated JSON config gives a file-level error instead of per-line errors, and its fix
    // carries the process stderr.
    val broken = lint("a{color:#ggg}", """{"rules":""").fileLevelError!!
    assertTrue(broken.message.contains("JSON Error"), broken.message)
    assertTrue(broken.fix!!.output.stderr.contains("Unexpected end of JSON input"))
    // A fix run that fails gives no fixed content that would replace the file.
    assertTrue(lint("a{color:#ggg}", """{"rules":""", fix = true).fileLevelError!!.message.contains("JSON Error"))
  }
}
