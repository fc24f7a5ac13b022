// Stand-in for the Chrome debugging SDK's API (JavascriptVm, Breakpoint, Script, CallFrame,
// DebugContext, the listeners): only what this project calls. The VM behind it speaks the
// browser's remote debugging protocol: org.chromium.sdk.internal.wip.
package org.chromium.sdk

interface JavascriptVm {
  /** Sets a breakpoint; line and column are 0-based. */
  fun setBreakpoint(target: Breakpoint.Target, line: Int, column: Int, enabled: Boolean, condition: String?,
                    callback: BreakpointCallback?, syncCallback: SyncCallback?)

  /** The scripts loaded so far. */
  fun getScripts(callback: ScriptsCallback)

  interface BreakpointCallback {
    fun success(breakpoint: Breakpoint)

    fun failure(errorMessage: String)
  }

  fun interface ScriptsCallback {
    fun success(scripts: Collection<Script>)
  }
}

/** Told when a request has been processed, whatever its outcome. */
fun interface SyncCallback {
  fun callbackDone(e: RuntimeException?)
}

interface Breakpoint {
  var isEnabled: Boolean

  /** Sends the changed state of the breakpoint to the VM. */
  fun flush(callback: JavascriptVm.BreakpointCallback?, syncCallback: SyncCallback?)

  fun clear(callback: JavascriptVm.BreakpointCallback?, syncCallback: SyncCallback?)

  abstract class Target {
    class ScriptName(val name: String) : Target()
  }
}

interface Script {
  val id: String
  val name: String?
}

/** A frame of the stopped program; line is 0-based. */
class CallFrame(val functionName: String, val scriptUrl: String, val line: Int)

interface DebugContext {
  val callFrames: List<CallFrame>
  val breakpointsHit: Collection<Breakpoint>
}

interface DebugEventListener {
  fun suspended(context: DebugContext)

  fun resumed()

  fun disconnected()

  fun scriptLoaded(newScript: Script)

  fun scriptCollected(script: Script)
}

interface TabDebugEventListener {
  val debugEventListener: DebugEventListener

  fun navigated(newUrl: String)

  fun closed()
}
