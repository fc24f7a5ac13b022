/*
 * Checks the Puppet environments settings form: adding environments through the Add button with
 * proposed and validated names, the sync-with-VCS checkbox, and Edit and Remove acting on the
 * selected row. Dialog answers come from the input text given to TestHost.start, read line by
 * line, and controls are found by walking the form's component tree.
 */
package com.intellij.lang.puppet

import com.intellij.idea.TestHost
import com.intellij.lang.puppet.settings.PuppetEnvironmentSettings
import com.intellij.lang.puppet.settings.configurable.environment.PuppetEnvironmentsForm
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JTable
import kotlin.io.path.createDirectories
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PuppetEnvironmentsFormTest {
  @AfterEach
  fun tearDown() = TestHost.stop()

  /**
   * Flattens the tree depth-first, with each component followed by its descendants.
   */
  private fun all(c: Container): List<Component> = c.components.flatMap { listOf(it) + ((it as? Container)?.let(::all) ?: emptyList()) }

  @Test
  fun `environments are added with fresh valid names, and the sync choice is saved as made`() {
    // Two adds keep the proposed names; the third proposes "bad name", is refused, and ends with the input.
    TestHost.start("light", Files.createTempDirectory("sources").toString(), input = "\n\n\n\nbad name\n\n")
    val project = TestHost.project!!

    val withoutGit = PuppetEnvironmentsForm(project).apply { setEnvironmentSettings(PuppetEnvironmentSettings.DEFAULT) }
    // With no .git directory, the sync flag from DEFAULT is kept.
    assertTrue(withoutGit.environmentSettings.isSyncWithVcsBranch, "no Git repository: the stored choice stays")

    // A .git directory under the base path makes the next form see a Git repository.
    Path.of(project.basePath!!, ".git").createDirectories()
    val form = PuppetEnvironmentsForm(project)
    form.setEnvironmentSettings(PuppetEnvironmentSettings.DEFAULT)
    val components = all(form.panel)
    val add = components.filterIsInstance<JButton>().single { it.name == "Add" }
    // Captures the output so that the name rejection can be checked.
    val out = TestHost.captureOut { repeat(3) { add.doClick() } }
    assertTrue(out.contains("[error] Environment name may contain only"), out)
    val table = components.filterIsInstance<JTable>().single()
    // production comes from DEFAULT, the two accepted adds give my_env and my_env1, and the
    // refused third add leaves no row.
    assertEquals(listOf("production", "my_env", "my_env1"), (0 until table.rowCount).map { table.getValueAt(it, 0) })

    val sync = components.filterIsInstance<JCheckBox>().single()
    assertTrue(sync.isSelected)
    sync.isSelected = false
    // The settings are read with no row selected.
    table.clearSelection()
    val saved = form.environmentSettings
    assertFalse(saved.isSyncWithVcsBranch)
    assertEquals("production", saved.currentEnvironment!!.name)
    assertEquals(3, saved.environmentsList.size)
  }

  @Test
  fun `Edit and Remove are disabled without a selected row, and act on the selected one`() {
    // Two lines answer the add dialog; "staging" and "mods" then answer the edit dialog, giving
    // the name and the second column.
    TestHost.start("light", Files.createTempDirectory("sources").toString(), input = "\n\nstaging\nmods\n")
    val form = PuppetEnvironmentsForm(TestHost.project!!).apply { setEnvironmentSettings(PuppetEnvironmentSettings.DEFAULT) }
    val components = all(form.panel)
    val (add, edit, remove) = listOf("Add", "Edit", "Remove").map { name -> components.filterIsInstance<JButton>().single { it.name == name } }
    val table = components.filterIsInstance<JTable>().single()
    add.doClick()
    table.clearSelection()
    // After clearing the selection, both buttons are disabled.
    assertFalse(edit.isEnabled || remove.isEnabled)

    // Selects the added row, at index 1.
    table.changeSelection(1, 0, false, false)
    edit.doClick()
    // The edit changed both columns of row 1.
    assertEquals(listOf("production", "staging", "mods"), listOf(table.getValueAt(0, 0), table.getValueAt(1, 0), table.getValueAt(1, 1)))
    remove.doClick()
    // Remove deletes only the selected row, leaving production.
    assertEquals(1, table.rowCount)
    assertEquals("production", table.getValueAt(0, 0))
  }
}
