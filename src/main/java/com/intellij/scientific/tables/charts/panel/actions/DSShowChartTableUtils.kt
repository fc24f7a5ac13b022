/*
 * Switches a data-science table between table, chart and split views. On first use it moves the
 * grid panel into a horizontal splitter, and after that it only flips the visibility of the
 * splitter's two halves. setSelected builds the splitter lazily and caches it on the table
 * component, and isSelected reads that cached splitter to report the current mode. The chart half
 * starts as a loading placeholder under a toolbar. A coroutine on the retriever's scope pulls
 * every row through getDataFrame, then on the EDT swaps in a ChartPage bound to the resulting data
 * frame. Links in the placeholder let the user cancel loading and start it again.
 */
package com.intellij.scientific.tables.charts.panel.actions

import com.intellij.charts.core.CHART_PAGE_DATA_KEY
import com.intellij.charts.core.ChartPage
import com.intellij.charts.core.axes.settings.AxesSettings
import com.intellij.charts.core.settings.ChartSettings
import com.intellij.charts.dataframe.DataFrame
import com.intellij.charts.dataframe.DataFrameImpl
import com.intellij.charts.dataframe.columns.DoubleColumn
import com.intellij.charts.dataframe.columns.IntColumn
import com.intellij.charts.dataframe.columns.LongColumn
import com.intellij.charts.dataframe.columns.StringColumn
import com.intellij.charts.settings.SeriesSettingsPanel
import com.intellij.database.DatabaseDataKeys
import com.intellij.database.datagrid.DataGrid
import com.intellij.database.run.ui.grid.GridMainPanel
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy
import com.intellij.openapi.application.EDT
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.ui.getUserData
import com.intellij.openapi.ui.putUserData
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.charts.i18n.DSTableChartsBundle
import com.intellij.scientific.tables.panel.DSTable
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.scientific.tables.panel.actions.DSShowBaseAction.ViewPageType
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.TwoSideComponent
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.concurrency.EdtScheduler
import com.intellij.util.ui.JBUI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.border.CompoundBorder
import kotlin.reflect.KFunction0

/**
 * Stored on the table component; its presence means the splitter and chart panel were already
 * built for that table.
 */
private val SPLIT_KEY = Key.create<OnePixelSplitter>("com.intellij.scientific.tables.panel.split")

/**
 * Only turning a mode on has an effect; a call with state false returns at once. If the table has
 * no data-source retriever or the wrapper holds no GridMainPanel, nothing is cached and visibility
 * stays unchanged.
 */
fun setSelected(e: AnActionEvent, state: Boolean, type: ViewPageType) {
  if (!state) return
  val table = e.getData(DS_TABLE_DATA_KEY) ?: return
  var split = table.component.getUserData(SPLIT_KEY)
  if (split == null) {
    val tableDataRetriever = table.tableDataRetrieverFromDataSource ?: return

    val wrapper = e.getUnderlyingPanel() ?: return
    // Setting this panel as the splitter's first component gives it a new Swing parent, which
    // takes it out of the wrapper.
    val tablePage = wrapper.components.filterIsInstance<GridMainPanel>().firstOrNull()
    if (tablePage != null) {
      // false gives a side-by-side split, and 0.3 gives the first half, the table, 30% of the
      // width.
      split = object : OnePixelSplitter(false, 0.3f) {
        // keep the table's preferred height in split state
        override fun getPreferredSize(): Dimension {
          return Dimension(super.getPreferredSize().width, tablePage.getPreferredSize().height)
        }
      }.apply {
        firstComponent = tablePage
        secondComponent = createChartPanelAndGetComponent(table, tableDataRetriever)
      }
      wrapper.add(split)
      table.component.putUserData(SPLIT_KEY, split)
    }
  }
  if (split == null) return
  // Example: CHART hides the table and shows the chart; SPLIT shows both halves.
  split.firstComponent.isVisible = type == ViewPageType.SPLIT || type == ViewPageType.TABLE
  split.secondComponent.isVisible = type == ViewPageType.SPLIT || type == ViewPageType.CHART
}

fun isSelected(e: AnActionEvent, type: ViewPageType): Boolean {
  val table = e.getData(DS_TABLE_DATA_KEY) ?: return false
  // With no cached splitter only the plain grid is on screen, so TABLE alone reports selected.
  val split = table.component.getUserData(SPLIT_KEY) ?: return type == ViewPageType.TABLE
  return when (type) {
    ViewPageType.TABLE -> {
      split.firstComponent.isVisible && !split.secondComponent.isVisible
    }
    ViewPageType.CHART -> {
      !split.firstComponent.isVisible && split.secondComponent.isVisible
    }
    ViewPageType.SPLIT -> {
      split.firstComponent.isVisible && split.secondComponent.isVisible
    }
  }
}

/**
 * When the table component already sits in a OnePixelSplitter, this steps one level further up to
 * the panel holding that splitter.
 */
private fun AnActionEvent.getUnderlyingPanel(): JComponent? {
  val table = getData(DS_TABLE_DATA_KEY) ?: return null
  val component = table.component.parent
  return if (component is OnePixelSplitter) component.parent as? JComponent else component as? JComponent
}

/**
 * Local state such as the progress bar and the current loading job is shared by the nested
 * functions below. Loading starts as soon as the panel is built.
 */
private fun createChartPanelAndGetComponent(table: DSTable, tableDataRetriever: DSTableDataRetrieverFromDataSource): JPanel {
  val progressBar = JProgressBar()
  var dataframeLoadingJob: Job? = null

  // Both toolbars target this panel before the chart exists, so it supplies the table through
  // DS_TABLE_DATA_KEY for their actions.
  val loadingPanel = object : JPanel(BorderLayout()), UiDataProvider {
    override fun uiDataSnapshot(sink: DataSink) {
      sink.set(DS_TABLE_DATA_KEY, table)
    }
  }
  // It stays hidden until the delayed task below shows it, so a fast load never displays the
  // progress view.
  loadingPanel.isVisible = false

  val actionManager = ActionManager.getInstance()

  val leftToolbar = actionManager.createActionToolbar(
    "CHART_IN_JUPYTER_NOTE_TABLE",
    ActionUtil.getActionGroup("DS.Console.EditorChartResult.Group")!!,
    true,
  ).apply {
    component.isOpaque = false
    component.border = JBUI.Borders.empty()
    targetComponent = loadingPanel
  }

  val rightToolbar = actionManager.createActionToolbar(
    "CHART_IN_JUPYTER_NOTE_TABLE",
    ActionUtil.getActionGroup("DS.Console.EditorChartResult.Group.Secondary")!!,
    true,
  ).apply {
    component.isOpaque = false
    layoutStrategy = ToolbarLayoutStrategy.NOWRAP_STRATEGY
    component.border = JBUI.Borders.empty()
    // The secondary actions are shown only once the chart page has been added.
    component.isVisible = false
    targetComponent = loadingPanel
  }

  val toolbarPanel = TwoSideComponent(leftToolbar.component, rightToolbar.component).apply {
    isOpaque = false
    val toolbarInsets = JBUI.CurrentTheme.Toolbar.horizontalToolbarInsets()
    val emptyBorder = if (toolbarInsets != null) {
      // One pixel less at the bottom to balance the one-pixel line the compound border draws
      // beneath the toolbar.
      JBUI.Borders.empty(toolbarInsets.top, toolbarInsets.left, toolbarInsets.bottom - 1, toolbarInsets.right)
    }
    else {
      JBUI.Borders.empty(1, 0, 0, 5)
    }

    this.border = CompoundBorder(
      JBUI.Borders.customLine(JBUI.CurrentTheme.Editor.BORDER_COLOR, 0, 0, 1, 0),
      emptyBorder
    )
  }

  val mainPanel = JPanel(BorderLayout()).apply {
    isOpaque = false
    border = JBUI.Borders.customLine(JBUI.CurrentTheme.Editor.BORDER_COLOR, 1)

    add(toolbarPanel, BorderLayout.NORTH)
    add(loadingPanel, BorderLayout.CENTER)
  }

  // After 500 ms the loading panel becomes visible, unless the cancel call in startLoading runs
  // first.
  val loadingShowFuture = EdtScheduler.getInstance().schedule(500) {
    loadingPanel.isVisible = true
  }

  // The returned Job is the one the cancel link cancels; its lifetime is bounded by the
  // retriever's coroutine scope.
  fun startLoading(): Job {
    return tableDataRetriever.coroutineScope.launch {
      val progressIndicator =
        object : ProgressIndicatorBase() {
          override fun setFraction(fraction: Double) {
            super.setFraction(fraction)
            // Maps a fraction of 0.0–1.0 onto the bar's 0–100 range; for example, 0.42 becomes 42.
            progressBar.value = (fraction * 100).toInt()
          }
        }

      val dataFrame = getDataFrame(tableDataRetriever, progressIndicator)

      // Swing changes run on the EDT. The toolbars are retargeted to the chart component so their
      // actions can see CHART_PAGE_DATA_KEY.
      withContext(Dispatchers.EDT) {
        val chartPageComponent = createChartPanelAndGetComponent(table, dataFrame)
        leftToolbar.targetComponent = chartPageComponent
        rightToolbar.targetComponent = chartPageComponent

        rightToolbar.component.isVisible = true
        mainPanel.add(chartPageComponent, BorderLayout.CENTER)
        mainPanel.remove(loadingPanel)
        loadingShowFuture.cancel()
      }
    }
  }

  // showStoppedContent is declared before showLoadingContent, so it reaches it through this reference
  lateinit var showLoadingContentFunction: KFunction0<Unit>

  // Replaces the loading view with a cancelled message and a link. The link restores the loading
  // view and launches a new loading job, storing it so cancel can reach it.
  fun showStoppedContent() {
    loadingPanel.removeAll()
    loadingPanel.add(panel {
      row {
        panel {
          row {
            label(DSTableChartsBundle.message("chart.output.loading.cancelled")).align(Align.CENTER)
          }
          row {
            panel {
              row {
                label(DSTableChartsBundle.message("chart.output.loading.again"))
                link(DSTableChartsBundle.message("chart.output.loading.load")) {
                  showLoadingContentFunction()
                  dataframeLoadingJob = startLoading()
                }
              }
            }.align(Align.CENTER)
          }
        }
      }.resizableRow()
    }, BorderLayout.CENTER)
  }

  // Resets the bar to 0 before rebuilding, so a restarted load does not show the previous
  // progress.
  fun showLoadingContent() {
    loadingPanel.removeAll()
    progressBar.value = 0

    loadingPanel.add(panel {
      row {
        panel {
          row {
            label(DSTableChartsBundle.message("chart.output.loading")).align(Align.CENTER)
          }
          row {
            panel {
              row {
                cell(progressBar)
                link(DSTableChartsBundle.message("chart.output.loading.cancel")) {
                  // Cancels the current job, if any, before the cancelled view is shown.
                  dataframeLoadingJob?.cancel()
                  showStoppedContent()
                }
              }
            }.align(Align.CENTER)
          }
        }
      }.resizableRow()
    }, BorderLayout.CENTER)
  }

  // This is assigned before either view is built, so the reload link always finds it initialised.
  showLoadingContentFunction = ::showLoadingContent

  showLoadingContent()
  dataframeLoadingJob = startLoading()
  return mainPanel
}

/**
 * Each chart page is registered under the table's disposable, so it is disposed together with the
 * table. DATA_GRID_KEY gets that disposable only when it is a DataGrid, and null otherwise.
 */
private fun createChartPanelAndGetComponent(table: DSTable, dataFrame: DataFrame): JComponent {
  val chartPage = ChartPage(
    ChartSettings(
      AxesSettings(),
      emptyList()
    ),
    SeriesSettingsPanel.Mode.WITHOUT_COLUMNS_LIST
  )
  chartPage.assignDataFrame(dataFrame)
  Disposer.register(table.disposable, chartPage)
  return object : JPanel(BorderLayout()), UiDataProvider {
    override fun uiDataSnapshot(sink: DataSink) {
      sink.set(CHART_PAGE_DATA_KEY, chartPage)
      sink.set(DS_TABLE_DATA_KEY, table)
      sink.set(DatabaseDataKeys.DATA_GRID_KEY, table.disposable as? DataGrid)
    }
  }.apply {
    add(chartPage.component, BorderLayout.CENTER)
  }
}


/**
 * Reads every row in one chunk, because chunkSize is set to nRows. Each column's values are
 * appended to their own list, and each list is then converted into a typed column.
 */
private suspend fun getDataFrame(tableDataRetriever: DSTableDataRetrieverFromDataSource, progressIndicator: ProgressIndicator): DataFrame {
  progressIndicator.fraction = 0.0
  // generateSequence calls its lambda for each element, so every column gets its own separate
  // list.
  val dataList = generateSequence { mutableListOf<Any?>() }.take(tableDataRetriever.nColumns).toList()
  tableDataRetriever.chunkSize = tableDataRetriever.nRows
  tableDataRetriever.loadInChunks(progressIndicator, 0, tableDataRetriever.nRows, null, { dataChunk, _ ->
    dataChunk?.cols?.let { columns ->
      repeat(tableDataRetriever.nColumns) { columnIndex ->
        dataList[columnIndex].addAll(columns[columnIndex])
      }
    }
  })
  // Tabs and line breaks are stripped from column names, so "a\tb" becomes "ab". A name that ends
  // up empty becomes "index".
  val removeWhitespacesRegex = "[\\t\\n\\r]+".toRegex()
  val columns = dataList.mapIndexed { index, data ->
    val name = tableDataRetriever.getColumnName(index).replace(removeWhitespacesRegex, "").let {
      if (it.isEmpty()) "index" else it
    }
    // Numeric types parse values only when they are strings; any other value, or an unparsable
    // one, becomes null. For example, with int32 the string "12" becomes 12 and "x" becomes null.
    // An unknown or null type falls through to a string column.
    when (tableDataRetriever.getColumnDataType(index)?.lowercase()) {
      "int8", "int16", "int32", "uint8", "uint16" -> {
        IntColumn(name, data.map {
          (it as? String)?.toIntOrNull()
        }.toMutableList())
      }
      "int64", "uint32", "uint64" -> {
        LongColumn(name, data.map {
          (it as? String)?.toLongOrNull()
        }.toMutableList())
      }
      "float32", "float64" -> {
        DoubleColumn(name, data.map {
          (it as? String)?.toDoubleOrNull()
        }.toMutableList())
      }
      else -> {
        StringColumn(name, data.map {
          it?.toString()
        }.toMutableList())
      }
    }
  }.toMutableList()
  // Marks the load complete after all columns are built, so the bar reaches 100.
  progressIndicator.fraction = 1.0
  return DataFrameImpl(columns)
}
