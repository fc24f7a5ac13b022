/*
 * Drives the table's view switching from TABLE to SPLIT to CHART with isSelected and setSelected,
 * on a DSTable built over a hand-made retriever with three columns and two rows. After the switch
 * to SPLIT, the grid's parent holds a single OnePixelSplitter. The chart page is found by walking
 * the splitter's second component for UiDataProvider snapshots that carry CHART_PAGE_DATA_KEY.
 * Loading runs on the retriever's coroutine scope and UI changes are posted to the event thread,
 * so the test joins the scope's children and flushes the event queue before inspecting components.
 */
package com.intellij.scientific

import com.intellij.charts.core.CHART_PAGE_DATA_KEY
import com.intellij.charts.core.ChartPage
import com.intellij.charts.dataframe.columns.DoubleColumn
import com.intellij.charts.dataframe.columns.LongColumn
import com.intellij.charts.dataframe.columns.StringColumn
import com.intellij.database.run.ui.grid.GridMainPanel
import com.intellij.idea.TestHost
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.util.Disposer
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.charts.panel.actions.isSelected
import com.intellij.scientific.tables.charts.panel.actions.setSelected
import com.intellij.scientific.tables.panel.DSTable
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.scientific.tables.panel.actions.DSShowBaseAction.ViewPageType
import com.intellij.ui.OnePixelSplitter
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DSShowChartTableUtilsTest {
  @AfterEach
  fun tearDown() = TestHost.stop()

  /**
   * Depth-first list of every descendant, each parent before its children.
   */
  private fun all(c: Container): List<Component> = c.components.flatMap { listOf(it) + ((it as? Container)?.let(::all) ?: emptyList()) }

  @Test
  fun `split view shows the table and a chart of typed columns`() {
    TestHost.start("light", Files.createTempDirectory("sources").toString())
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val retriever = object : DSTableDataRetrieverFromDataSource(scope) {
      // Data is column-major: each inner list is one column. loadChunk slices every column to the
      // rows from up to, but not including, to.
      private val columns = listOf(listOf("1", "2"), listOf("1.5", "x"), listOf("a", null))
      override val nRows = 2
      override val nColumns = 3
      // The first name has a trailing tab and the third is empty; the chart is expected to show
      // them as id and index.
      override fun getColumnName(index: Int) = listOf("id\t", "price", "")[index]
      // The declared dtypes pick the chart column kinds: int64 gives LongColumn, float64 gives
      // DoubleColumn, and object gives StringColumn.
      override fun getColumnDataType(index: Int) = listOf("int64", "float64", "object")[index]
      override suspend fun loadChunk(from: Int, to: Int) = DataChunk(columns.map { it.subList(from, to) })
    }
    val grid = GridMainPanel()
    val wrapper = JPanel().apply { add(grid) }
    val table = DSTable(grid, Disposer.newDisposable(), retriever)
    // The data context answers only DS_TABLE_DATA_KEY and gives null for every other key.
    val e = AnActionEvent.createFromDataContext("", null, DataContext { if (it == DS_TABLE_DATA_KEY.name) table else null })
    assertTrue(isSelected(e, ViewPageType.TABLE))

    setSelected(e, true, ViewPageType.SPLIT)
    assertTrue(isSelected(e, ViewPageType.SPLIT))
    assertFalse(isSelected(e, ViewPageType.TABLE))
    // Waits for all jobs launched on the scope. The empty invokeAndWait then returns only after
    // the events queued before it have run.
    runBlocking { scope.coroutineContext.job.children.forEach { it.join() } }
    SwingUtilities.invokeAndWait {}

    val split = wrapper.components.single() as OnePixelSplitter
    var page: ChartPage? = null
    // Each provider writes into a sink that keeps only a non-null ChartPage, so the last page seen
    // wins.
    all(split.secondComponent).filterIsInstance<UiDataProvider>().forEach {
      it.uiDataSnapshot(object : DataSink {
        override fun <T : Any> set(key: DataKey<T>, data: T?) {
          if (key == CHART_PAGE_DATA_KEY && data != null) page = data as ChartPage
        }
      })
    }
    val (id, price, index) = page!!.dataFrame!!.columns
    assertTrue(id is LongColumn && price is DoubleColumn && index is StringColumn)
    assertEquals(listOf("id", "price", "index"), listOf(id.name, price.name, index.name))
    assertEquals(listOf(1L, 2L), id.values)
    // The non-numeric "x" in a float64 column becomes null instead of failing the load.
    assertEquals(listOf(1.5, null), price.values)

    setSelected(e, true, ViewPageType.CHART)
    assertTrue(isSelected(e, ViewPageType.CHART))
  }
}
