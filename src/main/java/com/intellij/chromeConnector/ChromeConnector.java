/*
 * Chrome-specific browser connector that reports the Chrome family and runs the old-extension
 * cleanup before reporting the extension as installed. When the connected extension's version is
 * below 0.5, it repeats that cleanup and posts a sticky balloon whose links open in Chrome.
 */
package com.intellij.chromeConnector;

import com.intellij.ide.browsers.BrowsersConfiguration;
import com.intellij.ide.browsers.UrlOpener;
import com.intellij.ide.browsers.impl.DefaultUrlOpener;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.browserConnection.BrowserConnector;
import com.jetbrains.browserConnection.WebBrowserConnectorBundle;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;

class ChromeConnector extends BrowserConnector {
  private static final String NOTIFICATION_GROUP_DISPLAY_ID = "Browser Connection";

  @Override
  public BrowsersConfiguration.BrowserFamily getBrowserFamily() {
    return BrowsersConfiguration.BrowserFamily.CHROME;
  }

  @Override
  public boolean ensureExtensionInstalled() {
    // Returns true unconditionally, so callers proceed as if the extension is present; the cleanup
    // is a side step, not a check.
    ChromeExtensionUtil.removeOldExtensionEntry();
    return true;
  }

  private static void showNotification(String title, String content) {
    // The group is registered on each call with a sticky balloon display, so these notices stay
    // until the user dismisses them.
    Notifications.Bus.register(NOTIFICATION_GROUP_DISPLAY_ID, NotificationDisplayType.STICKY_BALLOON);
    new Notification(NOTIFICATION_GROUP_DISPLAY_ID, title, content, NotificationType.INFORMATION, new NotificationListener() {
      @Override
      public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
        // Only link clicks act, and hover events are ignored; the clicked URL opens in Chrome
        // through the default URL opener extension.
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          //noinspection ConstantConditions
          ((DefaultUrlOpener) UrlOpener.EP_NAME.findExtension(DefaultUrlOpener.class)).openUrl(BrowsersConfiguration.BrowserFamily.CHROME, event.getURL().toExternalForm());
        }
      }
    }).notify(null);
  }

  @Override
  public void checkVersion(String version) {
    // Versions are compared part by part, so 0.4.9 gives a negative result and triggers the update
    // notice, while 0.5 and 0.10 do not.
    if (StringUtil.compareVersionNumbers(version, "0.5") < 0) {
      ChromeExtensionUtil.removeOldExtensionEntry();
      showNotification(WebBrowserConnectorBundle.message("chrome.update.extension.title"), WebBrowserConnectorBundle.message("chrome.update.extension"));
    }
  }
}
