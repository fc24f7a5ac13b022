// Stand-in for the IDE platform's DocumentListener: only what this project calls.
package com.intellij.openapi.editor.event;

import java.util.EventListener;
import org.jetbrains.annotations.NotNull;

public interface DocumentListener extends EventListener {
  default void beforeDocumentChange(@NotNull DocumentEvent event) { }

  default void documentChanged(@NotNull DocumentEvent event) { }
}
