/*
 * Runs a debugger connection to a single Chrome tab through the WIP browser API. open() builds a
 * tab provider for the URL, lets it prepare Chrome, and starts base-class processing. The
 * overridden connect() then loops: get a browser (polling the port when none was passed in), find
 * the tab the provider accepts, and attach to it. A failed round drops the browser and tries again
 * after a pause, until attach ends or the connection closes. A watchdog thread calls
 * closeConnections on the logger factory if attach takes over three seconds, and the myAttaching
 * flag stops disconnect events during attach from closing the connection.
 */
package com.intellij.chromeConnector.connection.impl;

import com.intellij.chromeConnector.connection.ChromeConnection;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.io.socketConnection.ConnectionStatus;

import java.io.IOException;
import java.util.List;

import org.chromium.sdk.DebugEventListener;
import org.chromium.sdk.JavascriptVm;
import org.chromium.sdk.TabDebugEventListener;
import org.chromium.sdk.wip.WipBackendFactory;
import org.chromium.sdk.wip.WipBrowser;
import org.chromium.sdk.wip.WipBrowserTab;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChromeConnectionImpl extends V8ConnectionImpl implements ChromeConnection {
  private static final Logger LOG = Logger.getInstance("#com.intellij.chromeConnector.connection.impl.ChromeConnectionImpl");
  private final int myPort;
  private final ChromeConnectionLoggerFactory myConnectionLoggerFactory;
  /**
   * Holds the browser passed in by the constructor, or the one found by connectToChrome; it is set
   * back to null after each failed round and on close so that the next round reconnects.
   */
  private WipBrowser myBrowser;
  private final ChromeTabProviderFactory myTabProviderFactory;
  private WipBrowser.WipTabConnector myTabConnector;
  private String myCurrentUrl;
  private WipBrowserTab myBrowserTab;
  // prevents premature close on disconnect event
  private volatile boolean myAttaching;
  /**
   * Set once the tab reports it was closed; from then on getJavascriptVm returns null rather than
   * asking the tab.
   */
  private volatile boolean myTabClosed;
  /**
   * Set by open(); until then findTab finds nothing.
   */
  private ChromeTabProvider myTabProvider;

  public ChromeConnectionImpl(int port, ChromeConnectionLoggerFactory connectionLoggerFactory, @Nullable WipBrowser browser, @NotNull ChromeTabProviderFactory tabProviderFactory) {
    myPort = port;
    myConnectionLoggerFactory = connectionLoggerFactory;
    myBrowser = browser;
    myTabProviderFactory = tabProviderFactory;

    LOG.debug("New connection to " + getAddressString() + " initialized");
  }

  @Override
  public void open(@NotNull String url) {
    if (myClosed.get()) {
      LOG.error("Cannot reopen closed connection");
    }

    myTabProvider = myTabProviderFactory.newProvider(url);

    setStatus(ConnectionStatus.NOT_CONNECTED, null);
    // A non-null browser tells the provider that Chrome is already reachable on the port, so it
    // need not start Chrome.
    myTabProvider.preprocess(myPort, myBrowser != null);
    startProcessing();
  }

  @Override
  protected boolean connect() throws InterruptedException {
    setStatus(ConnectionStatus.WAITING_FOR_CONNECTION, "Connecting to " + getAddressString());

    try {
      for (; ; ) {
        // Closing the connection ends the loop, and the method then still runs postProcess and
        // returns true.
        if (myClosed.get()) {
          break;
        }
        if (myBrowser == null) {
          myBrowser = connectToChrome();
          // connectToChrome returns null only after the connection was closed while it waited.
          if (myBrowser == null) {
            return false;
          }
        }

        myTabConnector = findTab();
        // A missing tab gets one more search after 200 ms before the round counts as failed.
        if (myTabConnector == null) {
          LOG.debug("Tab for url " + myTabProvider.getTabUrlToSearch() + " not found, searching again");
          Thread.sleep(200);
          myTabConnector = findTab();
        }

        if (myTabConnector != null) {
          LOG.debug("Tab found");
          // attachToTab returns false only when the attach call threw; every other outcome ends
          // the loop.
          if (attachToTab()) {
            break;
          }
        } else {
          // No tab was found on this browser, so the logger factory's connections are closed
          // before the browser is dropped.
          myConnectionLoggerFactory.closeConnections();
        }

        // Clearing the browser makes the next round reconnect through connectToChrome after a 500
        // ms pause.
        myBrowser = null;
        Thread.sleep(500);
        LOG.debug("Reconnecting");
      }
    } catch (InterruptedException e) {
      // An interrupt is reported as DISCONNECTED before it goes back to the caller.
      setStatus(ConnectionStatus.DISCONNECTED, null);
      throw e;
    }

    myTabProvider.postProcess(this);
    return true;
  }

  @Nullable
  private WipBrowser connectToChrome() throws InterruptedException {
    LOG.debug("Waiting for " + getAddressString());
    int i = 0;
    // Polls every 500 ms until a browser connects or the connection is closed.
    while (!myClosed.get()) {
      // For the local host this means the port is already bound, that is, something is listening
      // on it.
      if (ChromeConnectionManagerImpl.canConnectToSocket(myPort)) {
        LOG.debug("Socket " + getAddressString() + " is available");
        WipBrowser browser = ChromeConnectionManagerImpl.tryToConnect(myPort, myConnectionLoggerFactory);
        if (browser != null) {
          return browser;
        }
      }
      else if ((i++ % 10) == 0) {
        LOG.debug("Socket " + getAddressString() + " isn't available yet");
      }
      Thread.sleep(500);
    }

    return null;
  }

  private String getAddressString() {
    return ChromeConnectionManagerImpl.HOST_ADDRESS + ":" + myPort;
  }

  /**
   *
   * @return <code>true</code> if attached, it also can means that attach timed out or finished with error.
   * If returned <code>false</code> - we should try to connect again.
   */
  private boolean attachToTab() {
    try {
      // An already attached tab is only logged; attach is still attempted.
      if (myTabConnector.isAlreadyAttached()) {
        LOG.debug("Tab already attached");
      }
      LOG.debug("attaching to tab");
      // The semaphore stays down for as long as attach runs; the watchdog waits on it.
      final Semaphore attaching = new Semaphore();
      try {
        // Raised before attach so that onDisconnected ignores disconnect events sent while
        // attaching.
        myAttaching = true;
        attaching.down();

        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
          @Override
          public void run() {
            // waitFor returns false when the semaphore was not released within 3000 ms.
            if (!attaching.waitFor(3000)) {
              LOG.debug("attaching timed out");
              myConnectionLoggerFactory.closeConnections();
            }
          }
        });

        // The listener routes the tab's debug, navigation and close events back into this
        // connection.
        myBrowserTab = myTabConnector.attach(new MyTabDebugEventListener());
      } catch (Exception ex) {
        LOG.debug("Cannot attach: " + ex);
        // Dropping the connector and returning false makes connect() start a new round.
        myTabConnector = null;
        return false;
      }
      finally {
        // Releasing the semaphore, whether attach returned or threw, tells the watchdog that attach
        // finished, so a failed attach's watchdog leaves the next round's connections alone.
        attaching.up();
        myAttaching = false;
      }

      // A null tab still ends the connect loop, but the status shows the failure.
      if (myBrowserTab != null) {
        LOG.debug("attached to tab");
        setStatus(ConnectionStatus.CONNECTED, "Connected to " + getAddressString());
        return true;
      }
      LOG.debug("attach method returned null");
      setStatus(ConnectionStatus.CONNECTION_FAILED, "Cannot attach to tab");
      return true;
    } catch (Exception e) {
      LOG.info(e);
      setStatus(ConnectionStatus.CONNECTION_FAILED, "Cannot connect: " + e.getMessage());
    }
    return true;
  }

  @Override
  protected void onClosed() {
    myTabConnector = null;
    myBrowser = null;
  }

  @Override
  public String getCurrentUrl() {
    // Shares the lock with navigated(), which writes the URL from the tab's event thread.
    synchronized (myLock) {
      return myCurrentUrl;
    }
  }

  private class MyTabDebugEventListener implements TabDebugEventListener {
    @Override
    public DebugEventListener getDebugEventListener() {
      // Debug events go to the listener supplied by the base class.
      return ChromeConnectionImpl.this.getDebugEventListener();
    }

    @Override
    public void navigated(String newUrl) {
      LOG.debug("Navigated to " + newUrl);
      synchronized (myLock) {
        myCurrentUrl = newUrl;
      }
    }

    @Override
    public void closed() {
      LOG.debug("TabDebugEventListener.closed");
      // The flag is raised before close() so that getJavascriptVm returns null from then on.
      myTabClosed = true;
      close();
    }
  }

  @Nullable
  private WipBrowser.WipTabConnector findTab() {
    // The provider field is read once into a local.
    ChromeTabProvider chromeTabProvider = myTabProvider;
    if (chromeTabProvider == null) {
      return null;
    }

    try {
      // Each call fetches the current tab list from the browser with a new backend.
      List<? extends WipBrowser.WipTabConnector> tabs = myBrowser.getTabs(new WipBackendFactory().create());
      LOG.debug("findTab: " + tabs.size() + " tabs");
      for (WipBrowser.WipTabConnector tabConnector : tabs) {
        // The first tab the provider accepts is used; later matches are ignored.
        if (chromeTabProvider.acceptTab(tabConnector)) {
          return tabConnector;
        }
      }
      return null;
    }
    catch (IOException e) {
      LOG.info(e);
      return null;
    } catch (IllegalStateException e) {
      LOG.info(e);
      return null;
    }
  }

  @Override
  protected JavascriptVm getJavascriptVm() {
    if (myTabClosed) {
      return null;
    }
    return myBrowserTab.getJavascriptVm();
  }

  @Override
  protected void onDisconnected() {
    // Disconnects while attaching are ignored, since the attach path decides itself whether to
    // retry.
    if (!myAttaching) {
      LOG.debug("DebugEventListener.disconnected");
      close();
    }
  }
}
