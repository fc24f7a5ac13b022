/*
 * Checks the `CopyQueryAction` action: it copies the query of the result panel in the data context
 * to the system clipboard, and it is disabled when no panel or query is present.
 */
package com.intellij.persistence

import com.intellij.idea.TestHost
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.persistence.run.ui.TableResultPanel
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CopyQueryActionTest {
  @AfterEach
  fun tearDown() = TestHost.stop()

  /**
   * The data context answers only the table panel key and gives null for every other key, so
   * passing a null panel simulates a context without any result panel.
   */
  private fun event(panel: TableResultPanel?) = AnActionEvent.createFromDataContext(ActionPlaces.MAIN_MENU, null, DataContext {
    if (it == TableResultPanel.TABLE_PANEL_KEY.name) panel else null
  })

  @Test
  fun `copies the query of the result panel, and is disabled without one`() {
    TestHost.start("light", Files.createTempDirectory("sources").toString())
    val action = ActionManager.getInstance().getAction("CopyQueryAction")!!
    val withQuery = event(TableResultPanel("select 1"))
    action.update(withQuery)
    assertTrue(withQuery.presentation.isEnabled)
    action.actionPerformed(withQuery)
    // The assertion reads the real system clipboard, so the test needs a toolkit that provides
    // one.
    assertEquals("select 1", Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor))

    // The action must be disabled both when there is no panel and when the panel holds a null
    // query.
    for (disabled in listOf(event(null), event(TableResultPanel(null)))) {
      action.update(disabled)
      assertFalse(disabled.presentation.isEnabled)
    }
    // Running the action through the host, where this test supplies no panel, must also report it
    // as disabled.
    assertTrue(TestHost.run("CopyQueryAction").contains("enabled=false"))
  }
}
