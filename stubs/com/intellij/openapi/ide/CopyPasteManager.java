// Stand-in for the IDE platform's CopyPasteManager: only what this project calls. Copies go to the
// system clipboard.
package com.intellij.openapi.ide;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import org.jetbrains.annotations.NotNull;

public class CopyPasteManager {
  private static final CopyPasteManager ourInstance = new CopyPasteManager();

  public static @NotNull CopyPasteManager getInstance() { return ourInstance; }

  public void setContents(@NotNull Transferable content) {
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(content, null);
  }
}
