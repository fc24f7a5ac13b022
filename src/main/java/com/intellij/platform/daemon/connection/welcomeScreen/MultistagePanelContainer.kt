package com.intellij.platform.daemon.connection.welcomeScreen

import com.intellij.openapi.application.EDT
import com.intellij.platform.daemon.connection.DaemonConnectionBundle
import com.intellij.util.messages.Topic
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Asks the welcome screen to show one of its tabs. */
interface WelcomeScreenSelectTabListener {
  fun openMainConnectionTab()
}

@JvmField
val WELCOME_SCREEN_SELECT_TAB_TOPIC: Topic<WelcomeScreenSelectTabListener> =
  Topic("Welcome screen tab selection", WelcomeScreenSelectTabListener::class.java)

/** One step of a [MultistagePanelContainer]. */
interface MultistagePanel<C> {
  val component: JComponent

  /** Stores the step's input in the context; false keeps the wizard on this step. */
  fun apply(context: C): Boolean
}

interface MultistagePanelDelegate<C> {
  suspend fun onMultistagePanelDone(context: C)

  suspend fun onMultistagePanelBack(context: C)
}

/**
 * A wizard: shows its steps one at a time over Back and Next buttons; the last step's button is
 * Done. Done hands the context to the delegate, and so does Back on the first step.
 */
class MultistagePanelContainer<C>(
  private val panels: List<MultistagePanel<C>>,
  private val context: C,
  private val delegate: MultistagePanelDelegate<C>,
) : JPanel(BorderLayout()) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)
  private val stagePanel = JPanel(BorderLayout())
  private val nextButton = JButton().apply { addActionListener { next() } }
  private var stage = 0

  init {
    add(stagePanel, BorderLayout.CENTER)
    add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
      add(JButton(DaemonConnectionBundle.message("ssh.wizard.back")).apply { addActionListener { back() } })
      add(nextButton)
    }, BorderLayout.SOUTH)
    showStage(0)
  }

  fun back(): Job = scope.launch {
    if (stage == 0) delegate.onMultistagePanelBack(context) else showStage(stage - 1)
  }

  fun next(): Job = scope.launch {
    if (!panels[stage].apply(context)) return@launch
    if (stage == panels.lastIndex) delegate.onMultistagePanelDone(context) else showStage(stage + 1)
  }

  private fun showStage(index: Int) {
    stage = index
    stagePanel.removeAll()
    stagePanel.add(panels[index].component)
    nextButton.text = DaemonConnectionBundle.message(if (index == panels.lastIndex) "ssh.wizard.done" else "ssh.wizard.next")
    revalidate()
    repaint()
  }
}
