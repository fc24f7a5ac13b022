package com.intellij.chromeConnector.connection.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.io.socketConnection.ConnectionStatus;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.chromium.sdk.DebugContext;
import org.chromium.sdk.DebugEventListener;
import org.chromium.sdk.JavascriptVm;
import org.chromium.sdk.Script;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A connection to a JavaScript VM with a queue of requests. startProcessing() connects on a pooled
 * thread, then runs the queued requests one by one, in order, until the connection closes.
 * Requests queued before that wait for the connection.
 */
public abstract class V8ConnectionImpl {
  private static final Logger LOG = Logger.getInstance(V8ConnectionImpl.class);
  private static final Object CLOSED = new Object();

  protected final AtomicBoolean myClosed = new AtomicBoolean();
  protected final Object myLock = new Object();
  private final BlockingQueue<Object> myRequests = new LinkedBlockingQueue<>();
  private final List<DebugEventListener> myDebugListeners = new CopyOnWriteArrayList<>();
  private volatile ConnectionStatus myStatus = ConnectionStatus.NOT_CONNECTED;
  private volatile String myStatusText = ConnectionStatus.NOT_CONNECTED.getStatusText();

  /**
   * Hands the VM's events to the added debug listeners; a disconnect also goes to onDisconnected().
   */
  private final DebugEventListener myDebugEventListener = new DebugEventListener() {
    @Override
    public void suspended(@NotNull DebugContext context) {
      myDebugListeners.forEach(listener -> listener.suspended(context));
    }

    @Override
    public void resumed() {
      myDebugListeners.forEach(DebugEventListener::resumed);
    }

    @Override
    public void disconnected() {
      onDisconnected();
      myDebugListeners.forEach(DebugEventListener::disconnected);
    }

    @Override
    public void scriptLoaded(@NotNull Script newScript) {
      myDebugListeners.forEach(listener -> listener.scriptLoaded(newScript));
    }

    @Override
    public void scriptCollected(@NotNull Script script) {
      myDebugListeners.forEach(listener -> listener.scriptCollected(script));
    }
  };

  @NotNull
  public ConnectionStatus getStatus() {
    return myStatus;
  }

  public String getStatusText() {
    return myStatusText;
  }

  protected void setStatus(@NotNull ConnectionStatus status, @Nullable String message) {
    LOG.debug("Status " + status + (message == null ? "" : ": " + message));
    synchronized (myLock) {
      myStatus = status;
      myStatusText = message == null ? status.getStatusText() : message;
    }
  }

  public void queueRequest(@NotNull ChromeRequest request) {
    myRequests.add(request);
  }

  public void queueRequest(@NotNull Runnable request) {
    myRequests.add(request);
  }

  public DebugEventListener getDebugEventListener() {
    return myDebugEventListener;
  }

  /**
   * Hands the VM's events to the listener until the parent is disposed.
   */
  public void addDebugListener(@NotNull DebugEventListener listener, @NotNull Disposable parent) {
    myDebugListeners.add(listener);
    Disposer.register(parent, () -> myDebugListeners.remove(listener));
  }

  protected void startProcessing() {
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        if (!connect()) {
          return;
        }
        for (Object request = myRequests.take(); request != CLOSED && !myClosed.get(); request = myRequests.take()) {
          process(request);
        }
      }
      catch (InterruptedException e) {
        LOG.debug("Request processing interrupted");
      }
    });
  }

  private void process(Object request) {
    try {
      if (request instanceof ChromeRequest) {
        JavascriptVm vm = getJavascriptVm();
        if (vm != null) {
          ((ChromeRequest)request).process(vm);
        }
      }
      else {
        ((Runnable)request).run();
      }
    }
    catch (RuntimeException e) {
      LOG.error("Request failed", e);
    }
  }

  public void close() {
    close(null);
  }

  /**
   * Closes the connection once, with the message as the DISCONNECTED status text, and stops the
   * processing of requests.
   */
  public void close(@Nullable String message) {
    if (!myClosed.compareAndSet(false, true)) {
      return;
    }
    setStatus(ConnectionStatus.DISCONNECTED, message);
    myRequests.add(CLOSED);
    onClosed();
  }

  /**
   * Connects before requests are processed; false when the connection closed meanwhile.
   */
  protected boolean connect() throws InterruptedException {
    return true;
  }

  /**
   * The VM that queued requests run against, or null when there is none (anymore).
   */
  @Nullable
  protected abstract JavascriptVm getJavascriptVm();

  protected abstract void onClosed();

  protected abstract void onDisconnected();
}
