/*
 * Exercises collaboration features in a light host started fresh for each test: availability
 * driven by exclusive enablers, remote-caret hover tooltips, user circles and follow toggling, the
 * port-forwarding tool window action and the Leave Call action. Each test checks either what
 * TestHost printed or the cwm.lifecycle events recorded in StandInEventLog. setUp empties that log
 * before the host starts, so the comparisons see only events from the current test. tearDown
 * clears the telephony room property, so the next test starts with no room configured.
 */
package com.intellij.cwm

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.common.ExclusiveCwmEnabler
import com.intellij.cwm.plugin.common.carets.RemoteCaret
import com.intellij.cwm.plugin.common.carets.RemoteCaretHighlighterService
import com.intellij.cwm.plugin.common.control.createMoreUsersIconText
import com.intellij.cwm.plugin.common.control.following.ActionPane
import com.intellij.cwm.plugin.common.control.getUsersForCirclePanel
import com.intellij.cwm.plugin.common.control.toggleCircleFollowState
import com.intellij.cwm.plugin.common.telephony.TelephonyManager
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.idea.TestHost
import com.intellij.internal.statistic.eventLog.StandInEventLog
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseEventArea
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.impl.ExtensionComponentAdapter
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdClientId
import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.event.MouseEvent
import java.nio.file.Files
import javax.swing.JPanel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class CwmTest {
  /**
   * Enabler that always votes to enable collaboration; the availability test registers it at run
   * time.
   */
  class Agreeing : ExclusiveCwmEnabler {
    override fun shouldEnableCwm() = true
  }

  /**
   * Enabler that always votes against; registering it next to Agreeing must turn availability off.
   */
  class Refusing : ExclusiveCwmEnabler {
    override fun shouldEnableCwm() = false
  }

  private lateinit var project: Project

  /**
   * Builds a user model whose client id and name are both the given id.
   */
  private fun user(id: String, isHost: Boolean = false) = RdUserModel(RdClientId(id), id, isHost)

  /**
   * Keeps only the cwm.lifecycle event ids, in recording order, so events from other groups don't
   * affect the assertions.
   */
  private fun events() = StandInEventLog.events.filter { it.group == "cwm.lifecycle" }.map { it.eventId }

  @BeforeEach
  fun setUp() {
    // Cleared before the host starts, so nothing from an earlier test remains; events logged while
    // this host starts are kept.
    StandInEventLog.events.clear()
    TestHost.start("light", Files.createTempDirectory("sources").toString())
    project = TestHost.project!!
  }

  @AfterEach
  fun tearDown() {
    // A test may set the room URL, and clearing it means the next test's first joinCall again gets
    // no session.
    System.clearProperty("cwm.telephony.room.url")
    TestHost.stop()
  }

  @Test
  fun `collaboration is available only when every exclusive enabler agrees`() {
    // With no enabler registered the service reports unavailable, so at least one agreeing enabler
    // is required.
    assertFalse(CodeWithMeAvailabilityService.isAvailable())
    val area = application.extensionArea as ExtensionsAreaImpl
    area.registerAdapter(ExclusiveCwmEnabler.EP_NAME.name, ExtensionComponentAdapter(Agreeing::class.java.name, null, null, mapOf()))
    assertTrue(CodeWithMeAvailabilityService.isAvailable())
    // A single refusing enabler outweighs the agreeing one, so every registered enabler must
    // agree.
    area.registerAdapter(ExclusiveCwmEnabler.EP_NAME.name, ExtensionComponentAdapter(Refusing::class.java.name, null, null, mapOf()))
    assertFalse(CodeWithMeAvailabilityService.isAvailable())
  }

  @Test
  fun `hovering near a remote caret shows its user after the debounce, far from the text nothing`() {
    val editor = EditorImpl(DocumentImpl("hello\nworld"), project)
    RemoteCaretHighlighterService.getInstance(project).carets += RemoteCaret(editor, user("alice"), 8)
    // The test expects exactly one editor-wide mouse motion listener to be registered through this
    // extension point.
    val listener = ExtensionPointName<EditorMouseMotionListener>("com.intellij.editorFactoryMouseMotionListener").extensionList.single()
    // Each hover is a mouse move at height 20 and the given x, reported at offset 8, the remote
    // caret's offset.
    fun hover(x: Int) = listener.mouseMoved(EditorMouseEvent(editor, MouseEvent(JPanel(), MouseEvent.MOUSE_MOVED, 0, 0, x, 20, 0, false),
                                                             EditorMouseEventArea.EDITING_AREA, 8))
    // At x=300 the pointer is far from the text, so nothing is printed even after 300 ms. At x=15,
    // near the caret, nothing is printed within the first 30 ms because the tooltip waits out a
    // debounce.
    assertEquals("", TestHost.captureOut { hover(300); Thread.sleep(300); hover(15); Thread.sleep(30) })
    // After another 300 ms the pending tooltip prints the user's name and its coordinates.
    assertEquals("[tooltip] alice at 14,16", TestHost.captureOut { Thread.sleep(300) }.trim())
  }

  @Test
  fun `circles hold me, the host and the lead, a click follows and unfollows, the strip's link acts on its user`() {
    val manager = UserManager.getInstance(project)
    // The local user takes ClientId.localId, so the manager can match it to me; h is flagged as
    // host.
    val (me, a, b, host) = listOf(user(ClientId.localId.value), user("a"), user("b"), user("h", isHost = true))
    manager.me.set(me)
    manager.connectedUsers += listOf(a, b, host)
    manager.lead.set(b)
    // The circles hold me, then the host, then the lead. User a is none of these, so it is left
    // out.
    assertEquals(listOf(me, host, b), getUsersForCirclePanel(emptyList(), manager))
    // Overflow labels: 3 extra users show as +3, while 12 is capped to 9+.
    assertEquals(listOf("+3", "9+"), listOf(createMoreUsersIconText(3), createMoreUsersIconText(12)))

    // Clicking the circle of a user who is not followed makes that user the lead; clicking it
    // again clears the lead.
    toggleCircleFollowState(project, a)
    assertSame(a, manager.lead.value)
    toggleCircleFollowState(project, a)
    assertNull(manager.lead.value)

    var stopped: RdUserModel? = null
    // Anonymous subclass whose stop callback records the user it is called with.
    val pane = object : ActionPane({ stopped = it }) {}
    pane.user = a
    // The second child of the pane's view is the link, and a click on it must pass the pane's
    // current user to the callback.
    val link = pane.view.components[1]
    link.dispatchEvent(MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false))
    assertSame(a, stopped)
    // Both circle clicks and the link click each log one event, in the order they happened.
    assertEquals(listOf("circle.left.click.start", "circle.left.click.stop", "editor.following.label.stop"), events())
  }

  @Test
  fun `port forwarding action selects its tab of the Code With Me tool window`() {
    // Before the tool window exists, the action selects nothing. The final event check shows it
    // logs nothing either.
    assertFalse(TestHost.run("OpenPortForwardingToolwindowAction").contains("[tool window]"))
    val contents = ToolWindowManager.getInstance(project).registerToolWindow("Code With Me").contentManager
    listOf("Session", "Port Forwarding").forEach { contents.addContent(Content(JPanel(), it)) }
    // Once the tool window is registered with both tabs, the action selects the Port Forwarding
    // content by its title.
    assertTrue(TestHost.run("OpenPortForwardingToolwindowAction").contains("[tool window] Code With Me: Port Forwarding"))
    assertEquals(listOf("show.port.forwarding.window.from.host"), events())
  }

  @Test
  fun `a joined call shows Leave Call, leaving ends the call's statistics activity`() {
    val telephony = TelephonyManager.getInstance(project)
    // With no room URL property set, joinCall creates no session.
    telephony.joinCall()
    assertNull(telephony.getSession())
    System.setProperty("cwm.telephony.room.url", "https://localhost/room")
    telephony.joinCall()
    val session = telephony.getSession()!!
    // A session that has not yet joined its conference hides Leave Call.
    assertTrue(TestHost.run("LeaveCallAction").contains("visible=false"))
    // Calling joinCall again on the existing session joins its conference.
    telephony.joinCall()
    assertTrue(session.conferenceJoined.value)
    // Performing the action leaves the conference, which ends the joined activity and logs the
    // leave event.
    assertTrue(TestHost.run("LeaveCallAction").contains("LeaveCallAction: performed"))
    assertFalse(session.conferenceJoined.value)
    assertTrue(TestHost.run("LeaveCallAction").contains("visible=false"))
    assertEquals(listOf("voice.call.joined.started", "voice.call.joined.finished", "leave.call.at.client"), events())
  }
}
