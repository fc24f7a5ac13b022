// Stand-in for the IDE platform's RegistryValue: only what this project calls.
package com.intellij.openapi.util.registry;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;

public final class RegistryValue {
  private final String myKey;

  RegistryValue(@NotNull String key) { myKey = key; }

  public @NotNull String getKey() { return myKey; }

  public @NotNull String asString() {
    String value = Registry.rawValue(myKey);
    if (value == null) throw new java.util.MissingResourceException("Registry key " + myKey + " is not set", "Registry", myKey);
    return value;
  }

  /**
   * An unset key reads as false in this stub, since parseBoolean(null) is false, unlike the
   * platform, which throws MissingResourceException for an undefined key.
   */
  public boolean asBoolean() { return Boolean.parseBoolean(Registry.rawValue(myKey)); }

  public int asInteger() { return Integer.parseInt(asString().trim()); }

  public double asDouble() { return Double.parseDouble(asString().trim()); }

  public void setValue(boolean value) { setValue(Boolean.toString(value)); }

  public void setValue(int value) { setValue(Integer.toString(value)); }

  public void setValue(String value) {
    Registry.setRawValue(myKey, value);
    Registry.valueChanged(this);
  }

  public void resetToDefault() { setValue((String)null); }

  /** [listener] is told each change of this key until [parent] is disposed. */
  public void addListener(@NotNull RegistryValueListener listener, @NotNull Disposable parent) {
    Registry.addListener(myKey, listener);
    Disposer.register(parent, () -> Registry.removeListener(myKey, listener));
  }

  @Override
  public String toString() { return myKey + "=" + Registry.rawValue(myKey); }
}
