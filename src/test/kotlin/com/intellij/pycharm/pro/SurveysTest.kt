/*
 * Tests two in-IDE feedback surveys, each looked up as the single matching FeedbackSurvey
 * extension. For the uv survey, whether it is due depends on three things: a module SDK whose
 * pyvenv.cfg has a uv line, the date, and the platform prefix. Its dialog reads its answers line
 * by line from StandardInput. The full line completion survey becomes due once a non-empty inline
 * completion has been shown, does not apply under the "idea" prefix, and is due only until its
 * notification has been shown once.
 */
package com.intellij.pycharm.pro

import com.intellij.codeInsight.inline.completion.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.InlineCompletionEventAdapter
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType
import com.intellij.idea.StandardInput
import com.intellij.idea.TestHost
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.platform.feedback.FeedbackSurvey
import com.intellij.platform.feedback.InIdeFeedbackSurveyType
import com.intellij.platform.feedback.impl.state.CommonFeedbackSurveyService
import com.intellij.pycharm.pro.surveys.fullLineCompletionSurvey.FullLineCompletionFeedbackSurvey
import com.intellij.pycharm.pro.surveys.uvSupportSurvey.UvSupportFeedbackSurvey
import com.intellij.util.application
import java.io.BufferedReader
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SurveysTest {
  @AfterEach
  fun tearDown() {
    TestHost.stop()
    // Tests set idea.platform.prefix to "idea" partway through, so it is cleared here to keep that
    // value from reaching the next test.
    System.clearProperty("idea.platform.prefix")
  }

  private fun start(): Project {
    TestHost.start("light", Files.createTempDirectory("sources").toString())
    return TestHost.project!!
  }

  /**
   * Fails through single() unless exactly one survey of type T is registered; the caller gets its
   * survey type, which carries both the due check and the UI.
   */
  private inline fun <reified T : FeedbackSurvey> survey(): InIdeFeedbackSurveyType<*> =
    FeedbackSurvey.EP_NAME.extensionList.filterIsInstance<T>().single().feedbackSurveyType

  /** A virtual environment whose pyvenv.cfg holds the given lines, as its interpreter's SDK. */
  private fun venvSdk(vararg cfg: String): Sdk {
    // Only the bin folder and pyvenv.cfg are written, one cfg argument per line. The SDK's home
    // path points at bin/python inside that folder.
    val venv = Files.createTempDirectory("venv")
    venv.resolve("bin").createDirectories()
    venv.resolve("pyvenv.cfg").writeText(cfg.joinToString("\n"))
    return Sdk("Python 3.12", venv.resolve("bin/python").toString())
  }

  @Test
  fun `the uv survey is due until its last day when a module's SDK is uv, and its dialog collects a rating and text`() {
    val project = start()
    val uv = survey<UvSupportFeedbackSurvey>()
    val modules = ModuleManager.getInstance(project)
    // With no module and no SDK the survey is not due, even on a date when it is otherwise due.
    assertFalse(uv.isSuitableToShow(project, LocalDate(2026, 9, 1)))
    ModuleRootManager.getInstance(modules.newModule("plain")).sdk = venvSdk("home = /usr/bin")
    // Neither a venv without a uv line nor a module with no SDK makes the survey due.
    modules.newModule("no sdk")
    assertFalse(uv.isSuitableToShow(project, LocalDate(2026, 9, 1)))
    // One module with "uv = ..." in its pyvenv.cfg is enough, even though other modules lack it.
    ModuleRootManager.getInstance(modules.newModule("app")).sdk = venvSdk("home = /usr/bin", "uv = 0.8.3")
    assertTrue(uv.isSuitableToShow(project, LocalDate(2026, 9, 1)))
    // 1 September is still inside the window and 2 October is not, so the last day falls between
    // these two dates.
    assertFalse(uv.isSuitableToShow(project, LocalDate(2026, 10, 2)))
    // With the platform prefix set to "idea", the survey is not due even when every other
    // condition holds.
    System.setProperty("idea.platform.prefix", "idea")
    assertFalse(uv.isSuitableToShow(project, LocalDate(2026, 9, 1)))

    StandardInput.use(BufferedReader(StringReader("7\n4\nfaster lock files\n")))
    val out = TestHost.captureOut { uv.showFeedbackDialog(project) }
    assertTrue(out.contains("""[feedback pycharm_uv_support_survey] {"uv_support_rating":4,"uv_improvements":"faster lock files"}"""), out)
    assertTrue(out.contains("[notification INFORMATION] Thank you for your feedback!"), out)
    // After a completed dialog the answer is recorded as sent under the survey's id.
    assertTrue(CommonFeedbackSurveyService.checkIsFeedbackSurveyAnswerSent("pycharm_uv_support_survey"))
  }

  @Test
  fun `the uv dialog cancelled at the end of input records no answer`() {
    val project = start()
    // The only line of input is "5", so the input runs out partway through the dialog; the test
    // expects this to cancel it with no answer recorded.
    StandardInput.use(BufferedReader(StringReader("5\n")))
    survey<UvSupportFeedbackSurvey>().showFeedbackDialog(project)
    assertFalse(CommonFeedbackSurveyService.checkIsFeedbackSurveyAnswerSent("pycharm_uv_support_survey"))
  }

  /**
   * Publishes a Show event on the application bus for the given text, as the platform's inline
   * completion would.
   */
  private fun showCompletion(text: String) =
    application.messageBus.syncPublisher(InlineCompletionEventAdapter.TOPIC).onShow(InlineCompletionEventType.Show(InlineCompletionElement(text)))

  @Test
  fun `the full line survey is due once, in the free tier of the Python IDE, after completion was used`() {
    val project = start()
    val fullLine = survey<FullLineCompletionFeedbackSurvey>()
    // A shown proposal with empty text does not count as completion having been used.
    showCompletion("")
    assertFalse(fullLine.isSuitableToShow(project), "an empty proposal is no use")
    showCompletion("print(x)")
    assertTrue(fullLine.isSuitableToShow(project))
    System.setProperty("idea.platform.prefix", "idea")
    assertFalse(fullLine.isSuitableToShow(project))
    // The prefix is cleared again so that the notification below runs in the default setup.
    System.clearProperty("idea.platform.prefix")

    val out = TestHost.captureOut { fullLine.showNotification(project) }
    assertTrue(out.contains("[notification INFORMATION] How is full line completion working for you?"), out)
    // After the notification has been shown once, the survey is no longer due.
    assertFalse(fullLine.isSuitableToShow(project), "shown once")
  }
}
