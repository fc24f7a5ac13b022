// Stand-in for the IDE platform's Presentation: only what this project calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Presentation implements Cloneable {
  private @Nullable String myText;
  private @Nullable String myDescription;
  private @Nullable Icon myIcon;
  private @Nullable Icon myDisabledIcon;
  private boolean myVisible = true;
  private boolean myEnabled = true;
  private Map<Object, Object> myClientProperties = new HashMap<>();

  public Presentation() { }

  public Presentation(@Nullable String text) { myText = text; }

  public @Nullable String getText() { return myText; }

  public void setText(@Nullable String text) { myText = text; }

  /**
   * Here the text is kept exactly as given. With mayContainMnemonic true, the platform instead
   * reads an underscore or ampersand as the mnemonic marker and drops it from the shown text.
   */
  public void setText(@Nullable String text, boolean mayContainMnemonic) {
    myText = text == null || mayContainMnemonic ? text : text;
  }

  /**
   * The supplier is read once here. The platform's Presentation keeps the supplier, so the text
   * can follow later changes.
   */
  public void setText(@NotNull Supplier<String> text) { myText = text.get(); }

  public @Nullable String getDescription() { return myDescription; }

  public void setDescription(@Nullable String description) { myDescription = description; }

  public @Nullable Icon getIcon() { return myIcon; }

  public void setIcon(@Nullable Icon icon) { myIcon = icon; }

  public void setDisabledIcon(@Nullable Icon icon) { myDisabledIcon = icon; }

  public boolean isVisible() { return myVisible; }

  public void setVisible(boolean visible) { myVisible = visible; }

  public boolean isEnabled() { return myEnabled; }

  public void setEnabled(boolean enabled) { myEnabled = enabled; }

  public boolean isEnabledAndVisible() { return myEnabled && myVisible; }

  public void setEnabledAndVisible(boolean enabled) {
    myEnabled = enabled;
    myVisible = enabled;
  }

  @SuppressWarnings("unchecked")
  public <T> @Nullable T getClientProperty(@NotNull Key<T> key) { return (T)myClientProperties.get(key); }

  public <T> void putClientProperty(@NotNull Key<T> key, @Nullable T value) { myClientProperties.put(key, value); }

  public void copyFrom(@NotNull Presentation presentation) {
    myText = presentation.myText;
    myDescription = presentation.myDescription;
    myIcon = presentation.myIcon;
    myVisible = presentation.myVisible;
    myEnabled = presentation.myEnabled;
    myClientProperties = new HashMap<>(presentation.myClientProperties);
  }

  @Override
  public @NotNull Presentation clone() {
    Presentation copy = new Presentation();
    copy.copyFrom(this);
    return copy;
  }

  @Override
  public String toString() {
    return "text=" + (myText == null ? "" : myText) + ", visible=" + myVisible + ", enabled=" + myEnabled;
  }
}
