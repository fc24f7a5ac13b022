/*
 * Starts a light project and checks two Qt extension points: the file type named qrc with its
 * default extension and display name, and QtPathProvider lookup of tools by name. The providers
 * are queried in registration order, and the first non-null path wins. sh is expected on the PATH,
 * and a name no provider knows must give null from all of them.
 */
package com.intellij.qt

import com.intellij.idea.TestHost
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.FileType
import com.intellij.qt.common.QtPathProvider
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class QtCommonTest {
  @AfterEach
  fun tearDown() = TestHost.stop()

  @Test
  fun `qrc is a known file type and the path provider finds a tool on the PATH`() {
    TestHost.start("light", Files.createTempDirectory("sources").toString())
    val project = TestHost.project!!
    val qrc = ExtensionPointName<FileType>("com.intellij.fileType").extensionList.single { it.name == "qrc" }
    assertEquals("qrc", qrc.defaultExtension)
    assertEquals("Qt Resource", qrc.displayName)

    val providers = QtPathProvider.EP_NAME.extensionList
    assertEquals("sh", providers.firstNotNullOf { it.findQtTool(project, "sh") }.fileName.toString())
    assertNull(providers.firstNotNullOfOrNull { it.findQtTool(project, "no-such-qt-tool") })
  }
}
