/*
 * Keeps IDE line breakpoints in step with breakpoints in a JavaScript VM reached through the debug
 * process's browser connection. Every VM call is wrapped in a request queued on that connection,
 * and the maps shared between these requests and the VM callbacks are guarded by myLock. A
 * breakpoint is set on its file URL and also on each loaded script URL that differs from it only
 * by query parameters. A listener adds more VM breakpoints when such scripts load later, so one
 * IDE breakpoint can own several VM breakpoints. Temporary unregistration disables VM breakpoints
 * and keeps them for re-enabling, permanent unregistration clears them, and run-to-cursor
 * breakpoints are tracked apart and cleared together.
 */
package com.intellij.chromeConnector.debugger;

import com.intellij.chromeConnector.connection.ChromeDebugEventAdapter;
import com.intellij.chromeConnector.connection.impl.ChromeRequest;
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType;
import com.intellij.javascript.debugger.impl.JsFileUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.BidirectionalMap;
import com.intellij.util.containers.BidirectionalMultiMap;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.ui.DebuggerIcons;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.chromium.sdk.Breakpoint;
import org.chromium.sdk.JavascriptVm;
import org.chromium.sdk.Script;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChromeLineBreakpointHandler extends XBreakpointHandler<XLineBreakpoint<XBreakpointProperties>> {
  private static final Logger LOG = Logger.getInstance("#com.intellij.chromeConnector.debugger.ChromeLineBreakpointHandler");

  private static final int BREAKPOINT_COLUMN = 0;

  /**
   * Links each IDE breakpoint to the VM breakpoints the VM confirmed for it. Entries are added
   * only in MyBreakpointCallback.success, so a breakpoint whose every set failed has no entry.
   */
  private final BidirectionalMultiMap<XLineBreakpoint<?>, Breakpoint> myBreakpoints = new BidirectionalMultiMap<XLineBreakpoint<?>, Breakpoint>();
  /**
   * VM breakpoints disabled by a temporary unregister, kept per IDE breakpoint so that
   * doRegisterBreakpoint can re-enable them instead of setting new ones.
   */
  private final Map<XLineBreakpoint<?>, Breakpoint[]> myTemporaryDisabled = new HashMap<XLineBreakpoint<?>, Breakpoint[]>();
  /**
   * Trimmed URL of each registered IDE breakpoint, searched by value when a script with query
   * parameters loads.
   */
  private final BidirectionalMap<XLineBreakpoint<?>, String> myBreakpoint2TrimmedUrl = new BidirectionalMap<XLineBreakpoint<?>, String>();

  /**
   * Run-to-cursor breakpoints are never put into myBreakpoints, so findBreakpoint never returns an
   * IDE breakpoint for them.
   */
  private final Set<Breakpoint> myRunToCursorBreakpoints = new HashSet<Breakpoint>();

  private final V8DebugProcess myDebugProcess;

  private final boolean myConvertUrlsForBrowser;

  private final Object myLock = new Object();

  private final ChromeScriptsRegisteringListener myScriptsRegisteringListener;

  ChromeLineBreakpointHandler(V8DebugProcess debugProcess, boolean convertUrlsForBrowser) {
    super(JavaScriptBreakpointType.class);
    myDebugProcess = debugProcess;
    myConvertUrlsForBrowser = convertUrlsForBrowser;
    myScriptsRegisteringListener = new ChromeScriptsRegisteringListener();
    // Scripts that are already loaded reach the listener through the queued load request, and the
    // listener is also attached for later load and collect events.
    myDebugProcess.getBrowserConnection().queueRequest(new LoadScriptsRequest(myScriptsRegisteringListener));
    myDebugProcess.getBrowserConnection().addDebugListener(myScriptsRegisteringListener, debugProcess);
  }

  @Override
  public void registerBreakpoint(@NotNull final XLineBreakpoint<XBreakpointProperties> breakpoint) {
    // Validation runs at once on the calling thread, while the VM work waits in the connection's
    // queue.
    myDebugProcess.validateBreakpoint(breakpoint);
    myDebugProcess.getBrowserConnection().queueRequest(new ChromeRequest() {
      @Override
      public void process(@NotNull JavascriptVm vm) {
        doRegisterBreakpoint(vm, breakpoint);
      }
    });
  }

  private void doRegisterBreakpoint(JavascriptVm tab, XLineBreakpoint<XBreakpointProperties> breakpoint) {
    final String url = myDebugProcess.getBreakpointFileUrl(breakpoint);
    Breakpoint[] targetBreakpoints;
    synchronized (myLock) {
      // The trimmed URL is recorded before the VM is asked, so a parameterized script that loads
      // meanwhile already finds this breakpoint.
      myBreakpoint2TrimmedUrl.put(breakpoint, JsFileUtil.trimUrlParameters(url));
      targetBreakpoints = myTemporaryDisabled.remove(breakpoint);
    }
    if (targetBreakpoints != null) {
      // Reused VM breakpoints go through MyBreakpointCallback again, which puts them back into
      // myBreakpoints after the temporary unregister took them out.
      for (Breakpoint targetBreakpoint : targetBreakpoints) {
        targetBreakpoint.setEnabled(true);
        targetBreakpoint.flush(new MyBreakpointCallback(breakpoint), null);
      }
    }
    else {
      doSetBreakpoint(tab, url, breakpoint.getLine(), breakpoint.getCondition(), new MyBreakpointCallback(breakpoint));
    }
  }

  public void updateAllBreakpoints() {
    processAllBreakpoints(true, true);
  }

  private void processAllBreakpoints(final boolean remove, final boolean register) {
    myDebugProcess.getBrowserConnection().queueRequest(new ChromeRequest() {
      @Override
      public void process(@NotNull JavascriptVm vm) {
        // Keys are copied under the lock because doUnregisterBreakpoint and the callbacks change
        // myBreakpoints while this loop runs. Only IDE breakpoints with at least one confirmed VM
        // breakpoint are visited.
        final XLineBreakpoint<?>[] breakpoints;
        synchronized (myLock) {
          final Set<XLineBreakpoint<?>> keys = myBreakpoints.getKeys();
          breakpoints = keys.toArray(new XLineBreakpoint[keys.size()]);
        }
        for (XLineBreakpoint breakpoint : breakpoints) {
          if (remove) {
            // Passing false makes this a permanent removal: VM breakpoints are cleared and any
            // kept disabled ones are dropped, so the register that follows sets fresh ones through
            // doSetBreakpoint.
            doUnregisterBreakpoint(breakpoint, false);
          }
          if (register) {
            doRegisterBreakpoint(vm, breakpoint);
          }
        }

        // Only a full removal also clears run-to-cursor breakpoints; an update keeps them.
        if (remove && !register) {
          clearRunToCursorBreakpoints();
        }
      }
    });
  }

  public void removeAllBreakpoints() {
    processAllBreakpoints(true, false);
  }

  private void doSetBreakpoint(JavascriptVm tab, String url, int line, String condition, JavascriptVm.BreakpointCallback breakpointCallback) {
    // The same callback serves every set, so each success adds another VM breakpoint for the same
    // IDE breakpoint. For example, with scripts app.js?v=1 and app.js?v=2 loaded for app.js, three
    // breakpoints are requested.
    tab.setBreakpoint(getScriptName(url), line, BREAKPOINT_COLUMN, true, condition, breakpointCallback, null);
    String[] fullUrls = myScriptsRegisteringListener.getFullUrls(url);
    if (fullUrls.length > 0) {
      LOG.debug(fullUrls.length + " full urls found for " + url);
      for (String fullUrl : fullUrls) {
        LOG.debug("breakpoint set in " + fullUrl);
        tab.setBreakpoint(getScriptName(fullUrl), line, BREAKPOINT_COLUMN, true, condition, breakpointCallback, null);
      }
    }
  }

  private Breakpoint.Target.ScriptName getScriptName(String url) {
    // When myConvertUrlsForBrowser is false, the URL is passed unchanged.
    return new Breakpoint.Target.ScriptName(myConvertUrlsForBrowser ? JsFileUtil.convertToBrowserUrl(url) : url);
  }

  @Override
  public void unregisterBreakpoint(@NotNull final XLineBreakpoint<XBreakpointProperties> breakpoint, final boolean temporary) {
    myDebugProcess.getBrowserConnection().queueRequest(new ChromeRequest() {
      @Override
      public void process(@NotNull JavascriptVm vm) {
        doUnregisterBreakpoint(breakpoint, temporary);
      }
    });
  }

  private void doUnregisterBreakpoint(XLineBreakpoint<XBreakpointProperties> breakpoint, boolean temporary) {
    Breakpoint[] breakpoints;
    synchronized (myLock) {
      Set<Breakpoint> vmBreakpoints = myBreakpoints.getValues(breakpoint);
      // With no VM breakpoints there is nothing to disable, so a temporary unregister records
      // nothing. Its trimmed URL is dropped all the same, and a permanent removal still clears the
      // VM breakpoints kept disabled by an earlier temporary unregister.
      if (vmBreakpoints == null || vmBreakpoints.isEmpty()) {
        myBreakpoint2TrimmedUrl.remove(breakpoint);
        Breakpoint[] disabled = temporary ? null : myTemporaryDisabled.remove(breakpoint);
        if (disabled == null) {
          return;
        }
        vmBreakpoints = new HashSet<Breakpoint>(Arrays.asList(disabled));
      }

      // The array is taken under the lock and the VM calls below run outside it, so no VM call is
      // made while the lock is held.
      breakpoints = vmBreakpoints.toArray(new Breakpoint[vmBreakpoints.size()]);
      // A temporary unregister keeps the set for a later register, and a permanent one drops any
      // earlier kept set. In both cases the IDE breakpoint leaves myBreakpoints until the VM
      // confirms it again.
      if (temporary) {
        myTemporaryDisabled.put(breakpoint, breakpoints);
      }
      else {
        myTemporaryDisabled.remove(breakpoint);
      }

      myBreakpoints.removeKey(breakpoint);
      myBreakpoint2TrimmedUrl.remove(breakpoint);
    }

    for (Breakpoint targetBreakpoint : breakpoints) {
      if (temporary) {
        targetBreakpoint.setEnabled(false);
        targetBreakpoint.flush(null, null);
      }
      else {
        try {
          targetBreakpoint.clear(null, null);
        }
        catch (IllegalStateException e) {
          // Only this exact message is tolerated and logged at info level; any other
          // IllegalStateException propagates out of the queued request.
          if ("Connection not attached".equals(e.getMessage())) {
            // we can just ignore remove error
            LOG.info("Can't clear breakpoint", e);
          }
          else {
            throw e;
          }
        }
      }
    }
  }

  private XLineBreakpoint<?>[] getBreakpointByTrimmedUrl(@NotNull String url) {
    synchronized (myLock) {
      // Returns EMPTY_ARRAY rather than null when no breakpoint has this trimmed URL, and returns
      // a copy so callers iterate outside the lock.
      List<XLineBreakpoint<?>> breakpoints = myBreakpoint2TrimmedUrl.getKeysByValue(url);
      if (breakpoints == null || breakpoints.isEmpty()) {
        return XLineBreakpoint.EMPTY_ARRAY;
      }
      return breakpoints.toArray(new XLineBreakpoint[breakpoints.size()]);
    }
  }

  @Nullable
  public XLineBreakpoint<?> findBreakpoint(Collection<? extends Breakpoint> vmBreakpoints) {
    synchronized (myLock) {
      for (Breakpoint vmBreakpoint : vmBreakpoints) {
        XLineBreakpoint<?> breakpoint = ContainerUtil.getFirstItem(myBreakpoints.getKeys(vmBreakpoint), null);
        if (breakpoint != null) {
          return breakpoint;
        }
      }
    }
    return null;
  }

  public void setRunToPositionBreakpoint(final XSourcePosition position) {
    myDebugProcess.getBrowserConnection().queueRequest(new ChromeRequest() {
      @Override
      public void process(@NotNull JavascriptVm vm) {
        // The URL comes from the finder's remote mapping of the file rather than from
        // getBreakpointFileUrl, and the breakpoint is set with no condition.
        final String url = myDebugProcess.getFinder().getRemoteUrl(position.getFile());
        doSetBreakpoint(vm, url, position.getLine(), null, new JavascriptVm.BreakpointCallback() {
          @Override
          public void success(Breakpoint breakpoint) {
            synchronized (myLock) {
              myRunToCursorBreakpoints.add(breakpoint);
            }
          }

          @Override
          public void failure(String errorMessage) {
            // On failure nothing is tracked; the error is only reported to the session.
            myDebugProcess.getSession().reportError("Cannot run to cursor: " + errorMessage);
          }
        });
      }
    });
  }

  public void clearRunToCursorBreakpoints() {
    Breakpoint[] breakpoints;
    synchronized (myLock) {
      // The set is copied and emptied under the lock, so the VM clear calls run outside it and
      // each tracked breakpoint is handed to only one caller even if two calls overlap.
      breakpoints = myRunToCursorBreakpoints.toArray(new Breakpoint[myRunToCursorBreakpoints.size()]);
      myRunToCursorBreakpoints.clear();
    }
    for (Breakpoint breakpoint : breakpoints) {
      breakpoint.clear(null, null);
    }
  }

  private class ChromeScriptsRegisteringListener extends ChromeDebugEventAdapter {
    // Maps script urls trimmed of their query parameters (?param=value&param2=value2) to all full urls loaded with them
    private final MultiMap<String, String> myTrimmedUrlsToFull = new MultiMap<String, String>();

    /**
     * Guards only myTrimmedUrlsToFull. Inside this class it hides the outer myLock, while
     * getBreakpointByTrimmedUrl takes the outer one.
     */
    private final Object myLock = new Object();

    @Override
    public void scriptLoaded(Script newScript) {
      processScript(newScript, true);
    }

    @Override
    public void scriptCollected(Script script) {
      processScript(script, false);
    }

    public String[] getFullUrls(@NotNull String trimmedUrl) {
      synchronized (myLock) {
        Collection<String> fullUrls = myTrimmedUrlsToFull.get(trimmedUrl);
        return ArrayUtil.toStringArray(fullUrls);
      }
    }

    private void processScript(Script newScript, boolean isLoaded) {
      String name = newScript.getName();
      // Scripts without a name can't be matched to a URL, so they are skipped.
      if (name == null) {
        return;
      }
      final String url = JsFileUtil.convertToIdeaUrl(name);
      final String trimmedUrl = JsFileUtil.trimUrlParameters(url);
      // Only URLs that carry parameters are tracked. For example, a script named app.js?v=2 is
      // stored under app.js, while a plain app.js is skipped because its breakpoints were set on
      // that URL directly.
      if (trimmedUrl.equals(url)) {
        return;
      }
      synchronized (myLock) {
        if (isLoaded) {
          myTrimmedUrlsToFull.putValue(trimmedUrl, url);
        }
        else {
          myTrimmedUrlsToFull.removeValue(trimmedUrl, url);
        }
      }
      // Collected scripts only leave the map; their VM breakpoints are not touched here.
      if (!isLoaded) {
        return;
      }
      // Breakpoints found by trimmed URL get an extra VM breakpoint on the raw script name, which
      // does not pass through getScriptName.
      final XLineBreakpoint<?>[] breakpoints = getBreakpointByTrimmedUrl(trimmedUrl);
      if (breakpoints.length > 0) {
        LOG.debug(breakpoints.length + " breakpoints found for loaded script: " + trimmedUrl);
        myDebugProcess.getBrowserConnection().queueRequest(new ChromeRequest() {
          @Override
          public void process(@NotNull JavascriptVm vm) {
            for (XLineBreakpoint<?> breakpoint : breakpoints) {
              LOG.debug("setting breakpoint for script " + url);
              vm.setBreakpoint(new Breakpoint.Target.ScriptName(name), breakpoint.getLine(), BREAKPOINT_COLUMN, true, breakpoint
                .getCondition(), new MyBreakpointCallback(breakpoint), null);
            }
          }
        });
      }
    }
  }

  /**
   * Records a VM breakpoint confirmed for one IDE breakpoint. One instance may serve several sets
   * for the same IDE breakpoint.
   */
  private class MyBreakpointCallback implements JavascriptVm.BreakpointCallback {
    private final XLineBreakpoint<?> myBreakpoint;

    public MyBreakpointCallback(XLineBreakpoint<?> breakpoint) {
      myBreakpoint = breakpoint;
    }

    @Override
    public void success(Breakpoint targetBreakpoint) {
      synchronized (myLock){
        myBreakpoints.put(myBreakpoint, targetBreakpoint);
      }
      // The presentation update runs outside the lock.
      myDebugProcess.getSession().updateBreakpointPresentation(myBreakpoint, DebuggerIcons.VERIFIED_BREAKPOINT_ICON, null);
    }

    @Override
    public void failure(String errorMessage) {
      // On failure no mapping is recorded, so this set is never cleared or disabled later, though
      // other sets for the same IDE breakpoint can still succeed.
      myDebugProcess.getSession().updateBreakpointPresentation(myBreakpoint, DebuggerIcons.INVALID_BREAKPOINT_ICON, errorMessage);
    }
  }

}
