package com.intellij.jupyter.py.editor.colorThemes

import com.intellij.ide.ui.LafManager
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.submitSilentTask
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.colorThemes.JupyterThemeChangedListener
import com.intellij.jupyter.core.jupyter.editor.outputs.colorThemes.palettes.JupyterMatplotlibStyle
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.ui.JBColor
import kotlin.time.Duration.Companion.seconds

/**
 * A class for managing color theme changes in Jupyter notebook.
 * This class implements the [JupyterThemeChangedListener] interface
 * to handle events when the color scheme or theme of the Jupyter notebook changes.
 *
 * It runs the `jetbrains_chart_appearance_updater.py` script
 * from the resources directory whenever the color scheme or theme changes.
 *
 * ### Resource Files:
 *
 * #### 1. `jetbrains_chart_appearance_updater.py`:
 * The Python script template invoked by this class to handle color scheme changes.
 *
 * #### 2. `matplotlib_styles_configs.txt`:
 * Inlined into `jetbrains_chart_appearance_updater.py` in place of the
 * `{{MATPLOTLIB_STYLES_CONFIGS}}` placeholder.
 */
internal class PythonThemeChangedListener : JupyterThemeChangedListener {
    override suspend fun colorSchemeChanged(editor: Editor, session: JupyterNotebookSession?, newColorScheme: EditorColorsScheme?) {
        applyColorSchemeToKernel(editor, session, newColorScheme)
    }

    override suspend fun setupTheme(editor: Editor, session: JupyterNotebookSession?) {
        // Passing null makes the style name come from the current IDE theme.
        applyColorSchemeToKernel(editor, session, null)
    }

    private suspend fun applyColorSchemeToKernel(editor: Editor, session: JupyterNotebookSession?, newColorScheme: EditorColorsScheme?) {
        // Without a session, a project or a notebook file nothing is sent to the kernel. Notebooks
        // that are not Python are skipped as well.
        session ?: return
        val project = editor.project ?: return
        val notebookFile = editor.getNotebookFileOrNull() ?: return

        if (!notebookFile.isPyNotebook()) return

        val selectedMatplotlibStyle = JupyterSettings.getInstance().matplotlibStyle
        val pythonStyleName = composePythonStyleName(selectedMatplotlibStyle, newColorScheme)
        	
        val textTemplate = runReadAction {
            // The resource is looked up next to this class, and `!!` throws if it is absent.
            this::class.java.getResource("jetbrains_chart_appearance_updater.py")!!.readText()
        }
    	
        val matplotlibStylesConfigDict = runReadAction {
            this::class.java.getResource("matplotlib_styles_configs.txt")!!.readText()
        }
    	
        val chartSettings = getChartDarkThemeSettings()
    	
        // STYLE_NAME is wrapped in double quotes so it becomes a Python string literal. For
        // example, the synced style with a scheme named "Darcula" produces "Synced_with_Darcula".
        val codeToExec = textTemplate.replace("{{STYLE_NAME}}", "\"$pythonStyleName\"")
                                        .replace("{{MATPLOTLIB_STYLES_CONFIGS}}", matplotlibStylesConfigDict)
                                        .replace("{{PLOTLY_IS_DARK}}", chartSettings.plotly.toPythonString())
                                        .replace("{{BOKEH_IS_DARK}}", chartSettings.bokeh.toPythonString())
    	
        val afterMsg = JupyterBundle.message("task.theme.change.progress.title")
        // The script runs silently at HIGH priority with a 15-second limit.
        JupyterExecutionManager.getInstanceOrCreate(project, notebookFile).submitSilentTask(
            codeToExec, JupyterTaskPriority.HIGH, 15.seconds, afterMsg
        )
    }

    @Suppress("GrazieInspection")
    /**
     * Composes the Python style name for the Matplotlib chart based on the selected style and color scheme.
     *
     * - If the "Synced with IDE theme" chart option is selected, the name is formatted as:
     *   "Synced_with_<IDE theme name>" (with underscores used instead of spaces).
     *   - If `newColorScheme` is non-null, its name is used as the theme name.
     *   - Otherwise the current IDE theme name is retrieved via [LafManager.getInstance].
     *
     * - For other style options, the style's display name is used directly, formatted with underscores
     *   instead of spaces.
     *
     * @param selectedMatplotlibStyle The selected Matplotlib style from user settings.
     * @param newColorScheme The current editor color scheme, or `null` to use the current IDE theme.
     * @return A formatted Python style name for the Matplotlib chart.
     */
    fun composePythonStyleName(selectedMatplotlibStyle: JupyterMatplotlibStyle, newColorScheme: EditorColorsScheme?): String =
        // If user select "Synced with IDE theme"
        if (selectedMatplotlibStyle == JupyterMatplotlibStyle.SYNCED_WITH_IDE_THEME) {
            // A null scheme, as passed by setupTheme, falls back to the UI look-and-feel name.
            // That name can differ from the editor color scheme name.
            val ideThemeName = newColorScheme?.name ?: LafManager.getInstance().currentUIThemeLookAndFeel.name
            // and now replace all spaces to underscore
            "Synced_with_${formatThemeName(ideThemeName)}"
        } else {
            formatThemeName(selectedMatplotlibStyle.displayName)
        }

    /**
     * Only spaces are replaced, so "High Contrast" becomes "High_Contrast".
     */
    private fun formatThemeName(name: String) = name.replace(" ", "_")

    private fun getChartDarkThemeSettings() : ChartDarkThemeSettings {
        // A chart library gets a dark theme only when the IDE theme is dark and its own setting is
        // on. With a bright IDE theme both flags are always False, whatever the settings say.
        val isIdeThemeDark = !JBColor.isBright()
        return ChartDarkThemeSettings(
            isIdeThemeDark && JupyterSettings.getInstance().plotlyDarkTheme,
            isIdeThemeDark && JupyterSettings.getInstance().bokehDarkTheme
        )
    }

    private data class ChartDarkThemeSettings(val plotly: Boolean, val bokeh: Boolean)

    /**
     * Python boolean literals are capitalized, so Kotlin's "true" would not parse there.
     */
    private fun Boolean.toPythonString(): String = if (this) "True" else "False"
}
