/*
 * Runs CPPQtUiClassAction through TestHost with scripted dialog input, checks the three files
 * generated from templates, then calls setAdditionalProperties directly. The class name MyForm
 * yields the file base myform, which appears in every file name and in both include lines. The
 * namespace ns wraps the source and qualifies the class in the form, and the parent QMainWindow is
 * expected to bring a menubar into the .ui file.
 */
package com.intellij.qt.clion.actions.newFile

import com.intellij.idea.TestHost
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.nio.file.Files
import java.util.Properties
import kotlin.io.path.readText
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CPPQtUiClassActionTest {
  @AfterEach
  fun tearDown() = TestHost.stop()

  @Test
  fun `a Qt UI class gets its source, header and form from the templates`() {
    val dir = Files.createTempDirectory("sources")
    TestHost.start("light", dir.toString())
    // Class name, file name base (kept: follows the class name), parent class, namespace.
    val out = TestHost.run("CPPQtUiClassAction $dir", input = "MyForm\n\nQMainWindow\nns\n")
    // The host output names the generated source file as the selected one.
    assertTrue(out.contains("Selected myform.cpp"), out)
    // The directory holds exactly these three files and nothing else.
    assertEquals(listOf("myform.cpp", "myform.h", "myform.ui"), Files.list(dir).map { it.fileName.toString() }.sorted().toList())
    val source = dir.resolve("myform.cpp").readText()
    assertTrue(source.contains("#include \"myform.h\"\n#include \"ui_myform.h\"") && source.contains("namespace ns {"), source)
    assertTrue(dir.resolve("myform.h").readText().contains("class MyForm : public QMainWindow {"))
    val form = dir.resolve("myform.ui").readText()
    assertTrue(form.contains("<class>ns::MyForm</class>") && form.contains("name=\"menubar\""), form)

    // Without dialog state, the names come from the sample file's project.
    val action = ActionManager.getInstance().getAction("CPPQtUiClassAction") as CPPQtUiClassAction
    // The sample is the generated header, looked up through the virtual file system so that a
    // PsiFile exists for it.
    val sample = PsiManager.getInstance(TestHost.project!!).findFile(LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("myform.h"))!!)!!
    val properties = Properties()
    action.setAdditionalProperties(properties, "h", sample, TestHost.project)
    assertEquals("myform.h", properties.getProperty("HEADER_FILENAME"))
  }
}
