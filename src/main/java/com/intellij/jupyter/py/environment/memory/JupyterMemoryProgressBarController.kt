package com.intellij.jupyter.py.environment.memory

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.childScope
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor
import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.letsPlot.awt.plot.swing.SwingPlotPanel
import org.jetbrains.letsPlot.coord.coordCartesian
import org.jetbrains.letsPlot.core.util.MonolithicCommon
import org.jetbrains.letsPlot.geom.geomRect
import org.jetbrains.letsPlot.intern.Plot
import org.jetbrains.letsPlot.intern.toSpec
import org.jetbrains.letsPlot.letsPlot
import org.jetbrains.letsPlot.scale.scaleXContinuous
import org.jetbrains.letsPlot.scale.scaleYContinuous
import org.jetbrains.letsPlot.themes.elementBlank
import org.jetbrains.letsPlot.themes.elementRect
import org.jetbrains.letsPlot.themes.theme
import org.jetbrains.letsPlot.themes.themeVoid

/**
 * Creates and owns the Swing progress-bar view, and renders the bar
 * via a Lets-Plot chart.
 *
 * The component layout works like this:
 *  - We create a simple Swing panel `JupyterMemoryProgressBarView` that the outside world can place anywhere.
 *  - Every time the size or values change (width, height, maximum, value, kernel value, color scheme) we rebuild
 *    a Lets-Plot plot and glue it into that Swing panel. Think of the Swing panel as an invisible frame around a live chart.
 *
 * Threading summary:
 *  - Building the chart and swapping it into the UI (the `currentChart` field) happen on the EDT so we never touch
 *    Swing off the UI thread.
 *  - `requestRender()` cancels any previous render job and starts a fresh one so intermediate UI updates
 *    are dropped rapidly (latest update wins).
 */
class JupyterMemoryProgressBarController(
  parentDisposable: Disposable,
  parentScope: CoroutineScope
) : Disposable {
  /**
   * Render jobs run in a child of parentScope, so cancelling the parent cancels them too.
   */
  private val scope = parentScope.childScope("JupyterMemoryProgressBarController")

  private val progressBar = JupyterMemoryProgressBarView()

  private var renderJob: Job? = null
  // The last render key drives re-render decisions. If the size or any of the value fields change,
  // we will render a new chart. Otherwise we skip.
  private var lastKey: RenderKey? = null
  // The currently displayed chart (a SwingPlotPanel). We store it so we can clear it on dispose.
  // All writes to this field happen on the EDT.
  private var currentChart: SwingPlotPanel? = null

  /** Listen for Swing resize events so we re-render when the size changes. */
  private val resizeListener = object : ComponentAdapter() {
    override fun componentResized(e: ComponentEvent) {
      requestRender()
    }
  }

  val component: JComponent
    get() = progressBar

  /**
   * At least 1, so the track never has zero width. Lowering it does not re-clamp value; rendering
   * clamps instead.
   */
  var maximum: Int = 100
    set(v) { val nv = v.coerceAtLeast(1); if (field != nv) { field = nv; requestRender() } }

  /**
   * Clamped against the maximum current at the time of the call, so set maximum before value: with
   * maximum 100, assigning 150 stores 100 even if maximum is raised to 200 afterwards.
   */
  var value: Int = 0
    set(v) { val nv = v.coerceIn(0, maximum); if (field != nv) { field = nv; requestRender() } }

  /**
   * Clamped against the current value, so set value before kernelValue; lowering value later does
   * not re-clamp this field, but rendering clamps it again.
   */
  var kernelValue: Int = 0
    set(v) { val nv = v.coerceIn(0, value); if (field != nv) { field = nv; requestRender() } }

  var colorScheme: MemoryColorScheme = MemoryColorScheme.NORMAL
    set(v) { if (field != v) { field = v; requestRender() } }

  init {
    Disposer.register(parentDisposable, this)

    // Trigger a render whenever the Swing component is resized.
    progressBar.addComponentListener(resizeListener)
    // First initial render.
    requestRender()
  }

  override fun dispose() {
    // Cancel any in-flight render work.
    renderJob?.cancel()
    // Remove listeners.
    progressBar.removeComponentListener(resizeListener)
    // Drop chart references. (Garbage collection will clean up.)
    currentChart?.removeAll()
    currentChart = null
  }

  /**
   * Render scheduler.
   *  - Cancel the in-flight render (if any).
   *  - Start a new coroutine on EDT to build the spec and swap the chart.
   */
  private fun requestRender() {
    // Only the newest job is allowed to run; a dropped job loses nothing because renderIfNeeded
    // reads the fields when it runs, not when scheduled.
    renderJob?.cancel()
    // Build spec & chart on EDT.
    renderJob = scope.launch(Dispatchers.EDT) {
      renderIfNeeded()
    }
  }

  /**
   * Re-renders the chart if the render key changed.
   * Steps:
   *  1. Measure the current width/height of the component; skip if zero.
   *  2. Build a small Lets-Plot plot from scratch (a stacked set of rectangles + empty axes).
   *  3. Convert the in-memory plot representation into a processed Lets-Plot spec.
   *  4. Replace the existing chart (if any) with the freshly created `SwingPlotPanel`.
   */
  private fun renderIfNeeded() {
    val w = progressBar.width
    val h = progressBar.height
    // Before the first layout the size is zero; nothing is recorded in lastKey then, and the
    // resize listener requests the render once the panel gets a size.
    if (w <= 0 || h <= 0) return

    val key = RenderKey(w = w, h = h, maximum = maximum, value = value, kernelValue = kernelValue, colorScheme = colorScheme)
    if (key == lastKey) return
    // Recorded before the spec is built, so if building throws, the same key is skipped until the
    // size or a value changes.
    lastKey = key

    val processedSpec: Map<String, Any> = createProcessedSpec(key)

    // At this point we are already on EDT (needed for calling UI functions).
    currentChart = createChart(processedSpec)
  }

  /**
   * Build the Lets-Plot plot.
   *  - Input: sizes (w,h) & values (maximum/value/kernelValue) + color scheme.
   *  - Layers:
   *      1. Background track (full width, track color)
   *      2. Process memory (scheme main color)
   *      3. Kernel memory (scheme kernel color), drawn after process memory.
   */
  private fun createProcessedSpec(key: RenderKey): Map<String, Any> {
    val panelBg: Color = UIUtil.getPanelBackground()
    val track: Color = JBColor.namedColor("ProgressBar.trackColor", JBColor(0xEBECF0, 0x393B40))

    // Normalize values so they are consistent & clamped.
    val max = key.maximum.toDouble().coerceAtLeast(1.0)
    val pv  = key.value.toDouble().coerceIn(0.0, max)
    // Clamping again here keeps kernel memory within process memory, and process memory within
    // maximum, even when a field was changed after the one it depends on.
    val kv  = key.kernelValue.toDouble().coerceIn(0.0, pv)
    // Example: maximum 100, value 60, kernelValue 25 gives other 35, so the main color spans 0..35
    // and the kernel color 35..60, over a track of 0..100.
    val other = (pv - kv).coerceAtLeast(0.0) // process - kernel (portion rendered in normal color)

    // Build layers as geomRect instances.
    val (yMin, yMax) = BAR_Y_RANGE
    // Layers are painted in order, so the track goes first and the two usage segments cover it.
    val basePlot = letsPlot()
      // 1. Track (full width)
      .plus(rect(xFrom = 0.0, xTo = max, yFrom = yMin, yTo = yMax, color = track.hex()))
      // 2. Process usage segment (drawn first)
      .plus(rect(xFrom = 0.0, xTo = other, yFrom = yMin, yTo = yMax, color = key.colorScheme.mainColor.hex()))
      // 3. Kernel usage segment (drawn second)
      .plus(rect(xFrom = other, xTo = pv, yFrom = yMin, yTo = yMax, color = key.colorScheme.kernelColor.hex()))

  // Fix axes to the data range with no expansion.
  val xScale = scaleXContinuous(null, null, null, null, 0.0 to max, listOf(0.0, 0.0))
  // Limits match BAR_Y_RANGE with zero expansion, so the rectangles fill the full plot height, and
  // the x scale maps 0..max onto the full width.
  val yScale = scaleYContinuous(null, null, null, null, BAR_Y_RANGE, listOf(0.0, 0.0))
    val coord = coordCartesian()
    val themeVoidBase = themeVoid()
  // No plot margins.
  val margins = listOf(0, 0, 0, 0)
  val plot = basePlot
    .plus(xScale)
    .plus(yScale)
    .plus(coord)
    .plus(themeVoidBase)
    .plus(
      theme(
        panelBackground = elementRect(fill = panelBg, color = "transparent"),
        panelGrid = elementBlank(),
        plotBackground = elementRect(fill = panelBg, color = "transparent"),
        plotMargin = margins
      )
    )

  // Width and height come from the key, so the plot is laid out at the size that was measured.
  return prepareChartSpec(plot, key.w, key.h)
  }

  /**
   * Helper to create a geomRect with explicit corner coordinates and fills.
   * We always set xmin/xmax/ymin/ymax so each rectangle can independently control its horizontal and vertical bounds.
   */
  private fun rect(xFrom: Double, xTo: Double, yFrom: Double, yTo: Double, color: String): geomRect =
  geomRect(
    data = mapOf(
      "xmin" to listOf(xFrom),
      "xmax" to listOf(xTo),
      "ymin" to listOf(yFrom),
      "ymax" to listOf(yTo)
    ),
    showLegend = false,
    color = color,
    fill = color
  ) {
    // Maps each aesthetic to the column of the same name in the one-row data above.
    xmin = "xmin"
    xmax = "xmax"
    ymin = "ymin"
    ymax = "ymax"
  }

  /** Convenience extension: convert a Color into hex string form (#RRGGBB). */
  private fun Color.hex(): String = "#" + ColorUtil.toHex(this)

  /**
   * Transform a raw in-memory Lets-Plot `Plot` into the processed spec that `SwingPlotPanel` expects.
   *
   * Why not just call `toSpec(plot)` directly?
   *  - We want to strip interaction / tooltip settings and set the size so it visually matches a "native" progress bar.
   *  - `MonolithicCommon.processRawSpecs` transforms the raw spec into the processed form needed by the panel.
   *  - We mutate the spec *before* processing to apply minimal but necessary adjustments.
   */
  private fun prepareChartSpec(plot: Plot, width: Int, height: Int): Map<String, Any> {
    // 1. Convert the Kotlin DTO plot to a generic map.
    val spec = toSpec(plot).toMutableMap()

    // 2. Disable interaction features (tooltips) that are irrelevant for a static progress bar.
    spec["layers"]?.let { layers ->
      if (layers is List<*>) {
        layers.forEach { layer ->
          if (layer is MutableMap<*, *>) {
            (layer as MutableMap<Any, Any?>).remove("tooltips")
          }
        }
      }
    }
    spec.remove("tooltip_config")
    spec.remove("interaction")
    spec.remove("interact")

    // 3. Provide exact size so the plot is laid out at the panel's size.
    spec["ggsize"] = mapOf("width" to width.coerceAtLeast(1), "height" to height.coerceAtLeast(1))

    // 4. Process the raw spec.
    return MonolithicCommon.processRawSpecs(spec, frontendOnly = false)
  }

  /**
   * Create a `SwingPlotPanel` that displays the pre-processed spec.
   * Any previous chart is removed from the parent before the new one is added.
   **/
  private fun createChart(processedSpec: Map<String, Any>): SwingPlotPanel {
    // Spec processing is already done in createProcessedSpec; here we just instantiate.
    val chart = SwingPlotPanel(processedSpec, /* preserveAspectRatio = */ false, /* preferredSizeFromPlot = */ false, /* repaintDelay = */ 10) { _ -> }
    // Place into our wrapper panel (the view). The wrapper has BorderLayout so this simply fills it.
    progressBar.content = chart
    return chart
  }

  /**
   * Immutable snapshot of the subset of state that matters for rendering.
   * If any of these fields change, we want to rebuild the chart.
   **/
  private data class RenderKey(
    val w: Int,
    val h: Int,
    val maximum: Int,
    val value: Int,
    val kernelValue: Int,
    val colorScheme: MemoryColorScheme
  )

  private companion object {
    // Fixed y-range for the progress bar track.
    const val CHART_Y_MAX = 1.0
    val BAR_Y_RANGE = 0.0 to CHART_Y_MAX
  }
}
