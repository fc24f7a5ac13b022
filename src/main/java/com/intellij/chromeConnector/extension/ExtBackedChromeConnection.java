/*
 * Sets up a debugging session with a Chrome tab through a browser-side extension connection. The
 * constructor only makes sure a Chrome instance is running. open() records the target URL, prints
 * a waiting message and starts listening for client disconnects. It then asynchronously obtains
 * the connected browser, attaches to a tab, builds the socket connection and VM wrapper, and
 * starts request processing. currentUrl is shared between open, tab navigation callbacks and
 * getCurrentUrl. Closing the connection disposes this object, which drops the VM and ends the
 * disconnect subscription.
 */
package com.intellij.chromeConnector.extension;

import com.intellij.chromeConnector.connection.ChromeConnection;
import com.intellij.chromeConnector.connection.impl.V8ConnectionImpl;
import com.intellij.chromeConnector.debugger.WebKitDebugEventListener;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.ide.browsers.BrowsersConfiguration;
import com.intellij.ide.browsers.UrlOpener;
import com.intellij.ide.browsers.impl.DefaultUrlOpener;
import com.intellij.javascript.debugger.ConsolePrinter;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.io.socketConnection.ConnectionStatus;
import com.jetbrains.browserConnection.BrowserConnection;
import com.jetbrains.javascript.debugger.Url;
import com.jetbrains.javascript.debugger.Urls;

import java.io.IOException;

import org.chromium.sdk.DebugEventListener;
import org.chromium.sdk.JavascriptVm;
import org.chromium.sdk.TabDebugEventListener;
import org.chromium.sdk.internal.wip.ExtBackedJsVm;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.webSocket.Client;
import org.jetbrains.io.webSocket.WebSocketServerListener;
import org.jetbrains.io.webSocket.WebSocketServerListenerAdapter;

public class ExtBackedChromeConnection extends V8ConnectionImpl implements Disposable, ChromeConnection {
  static final Logger LOG = Logger.getInstance(ExtBackedChromeConnection.class);
  /**
   * When true, the tab is attached first and sent to the real URL only after the connection is
   * established.
   */
  private final boolean usePreliminaryPage;
  /**
   * Volatile because it is rewritten by the navigation callback and read from the asynchronous
   * attach handlers.
   */
  private volatile Url currentUrl;
  /**
   * Null until the tab attach succeeds and again after dispose; getJavascriptVm returns null in
   * both cases.
   */
  public ExtBackedJsVm jsVm;
  /**
   * Null until the tab attach succeeds; the disconnect listener checks for this, but
   * getRemoteDebugger does not.
   */
  private ExtWsConnection wsConnection;
  ConsolePrinter consolePrinter;

  public ExtBackedChromeConnection(boolean usePreliminaryPage) throws ExecutionException {
    BrowserConnection browserConnection = BrowserConnection.getInstance();
    // Chrome is launched only when no connected Chrome browser is found; the connection itself is
    // awaited later in open.
    if (browserConnection.findConnectedBrowser(BrowsersConfiguration.BrowserFamily.CHROME) == null) {
      browserConnection.launchBrowser(BrowsersConfiguration.BrowserFamily.CHROME);
    }

    this.usePreliminaryPage = usePreliminaryPage;
  }

  @Override
  public void open(@NotNull final String url, ConsolePrinter consolePrinter, final ConsoleView consoleView, final WebKitDebugEventListener debugEventListener) {
    currentUrl = Urls.newFromIdea(url);
    this.consolePrinter = consolePrinter;

    String waitingText = "Waiting for connection from JetBrains Chrome Extension (see Console Tab for details)";
    // The waiting status is set before any asynchronous step, so it shows even if the browser
    // never answers.
    setStatus(ConnectionStatus.WAITING_FOR_CONNECTION, waitingText);
    consoleView.print(waitingText + " (if not, please ", ConsoleViewContentType.SYSTEM_OUTPUT);
    consoleView.printHyperlink("install", new HyperlinkInfo() {
      @Override
      public void navigate(Project project) {
        ((DefaultUrlOpener)UrlOpener.EP_NAME.findExtension(DefaultUrlOpener.class)).openUrl(BrowsersConfiguration.BrowserFamily.CHROME, "https://chrome.google.com/webstore/detail/jetbrains-ide-support/hmhgeddbohgjknpmjagkdomcpobmllji");
      }
    });
    consoleView.print(" it)", ConsoleViewContentType.SYSTEM_OUTPUT);

    // Connecting with this as parent ties the subscription to this object's lifetime, so disposing
    // it in onClosed ends the subscription.
    ApplicationManager.getApplication().getMessageBus().connect(this).subscribe(WebSocketServerListener.TOPIC, new WebSocketServerListenerAdapter() {
      @Override
      public void disconnected(Client client) {
        // Only the client behind this session's debugger counts; disconnects of other clients, or
        // any before wsConnection exists, are ignored.
        if (wsConnection != null && wsConnection.remoteDebugger.client == client) {
          close(ConnectionStatus.DISCONNECTED.getStatusText() + " (browser disconnected)");
        }
      }
    });

    // Chained asynchronous steps: first the connected browser, then the tab attach, which yields
    // the tab id.
    BrowserConnection.getInstance().getConnectedBrowser(BrowsersConfiguration.BrowserFamily.CHROME, this).doWhenDone(new AsyncResult.Handler<Client>() {
      @Override
      public void run(final Client browser) {
        BrowserConnection.getInstance().getDebugger().attach(browser, currentUrl.toExternalForm(), usePreliminaryPage).doWhenDone(new AsyncResult.Handler<Double>() {
          @Override
          public void run(Double tabId) {
            try {
              // The tab id arrives as a Double and is truncated to an int for the socket
              // connection.
              wsConnection = new ExtWsConnection(tabId.intValue(), browser, BrowserConnection.getInstance().getRpcServer(), ExtBackedChromeConnection.this, debugEventListener);
              if (usePreliminaryPage) {
                wsConnection.initialUrl = currentUrl.toExternalForm();
              }
              jsVm = new ExtBackedJsVm(wsConnection, new WebKitTabListener());
            }
            catch (IOException e) {
              LOG.error(e);
              setStatus(ConnectionStatus.CONNECTION_FAILED, "Cannot connect to Chrome tab, see logs");
              return;
            }
            // Removes the waiting text and install link once connected.
            consoleView.clear();
            setStatus(ConnectionStatus.CONNECTED, "Connected to JetBrains Chrome Extension");

            if (usePreliminaryPage) {
              // Queued before startProcessing, so the initial URL is cleared and the real page
              // opened once processing begins.
              queueRequest(new Runnable() {
                @Override
                public void run() {
                  wsConnection.initialUrl = null;
                  wsConnection.remoteDebugger.navigate(currentUrl.toExternalForm(), true);
                }
              });
            }
            startProcessing();
          }
        }).doWhenRejected(new Runnable() {
          @Override
          public void run() {
            setStatus(ConnectionStatus.CONNECTION_FAILED, "Cannot connect to Chrome tab, ensure that Web Inspector is closed (vote for http://code.google.com/p/chromium/issues/detail?id=129539)");
          }
        });
      }
    });
  }

  @Override
  @Nullable
  public JavascriptVm getJavascriptVm() {
    return jsVm == null ? null : jsVm.getJavascriptVm();
  }

  @Override
  protected void onDisconnected() {
  }

  @Override
  protected void onClosed() {
    Disposer.dispose(this);
  }

  @Override
  public void dispose() {
    jsVm = null;
  }

  @Override
  public String getCurrentUrl() {
    // Requires open to have set currentUrl first.
    return currentUrl.toDecodedForm(true);
  }

  public void externallyDetached() {
    close(ConnectionStatus.DISCONNECTED.getStatusText() + " (tab was closed or Web Inspector was opened or explicitly detached via Chrome info bar)");
  }

  private class WebKitTabListener implements TabDebugEventListener {
    @Override
    public DebugEventListener getDebugEventListener() {
      return ExtBackedChromeConnection.this.getDebugEventListener();
    }

    @Override
    public void navigated(String newUrl) {
      LOG.debug("Navigated to " + newUrl);
      // Navigation reports arrive as encoded URLs, so they are parsed differently from the URL
      // given to open.
      currentUrl = Urls.newFromEncoded(newUrl);
    }

    @Override
    public void closed() {
    }
  }

  @Override
  public RemoteDebugger getRemoteDebugger() {
    // Valid only after a successful attach, since wsConnection is still null before that.
    return wsConnection.remoteDebugger;
  }

}
