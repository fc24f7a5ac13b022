// Stand-in for the IDE platform's Logger: only what this project calls.
// Warnings and errors go to standard error; info too, unless idea.log.quiet is set; debug and
// trace when idea.log.debug is set.
package com.intellij.openapi.diagnostic;

import java.util.function.Supplier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each call to getInstance builds a new logger that writes to standard error, where the platform
 * asks its installed logger factory.
 */
public class Logger {
  private final String myCategory;

  protected Logger(@NotNull String category) { myCategory = category; }

  public static @NotNull Logger getInstance(@NotNull Class<?> cl) { return new Logger("#" + cl.getName()); }

  public static @NotNull Logger getInstance(@NotNull String category) { return new Logger(category); }

  private void print(String level, @Nullable String message, @Nullable Throwable t) {
    System.err.println(level + " - " + myCategory + " - " + message);
    if (t != null) t.printStackTrace(System.err);
  }

  public boolean isDebugEnabled() { return Boolean.getBoolean("idea.log.debug"); }

  public boolean isTraceEnabled() { return isDebugEnabled(); }

  public void debug(@Nullable String message) { if (isDebugEnabled()) print("DEBUG", message, null); }

  public void debug(@Nullable Throwable t) { if (isDebugEnabled()) print("DEBUG", null, t); }

  public void debug(@Nullable String message, @Nullable Throwable t) { if (isDebugEnabled()) print("DEBUG", message, t); }

  public void debug(@NotNull String message, Object @NotNull ... details) {
    if (!isDebugEnabled()) return;
    StringBuilder sb = new StringBuilder(message);
    for (Object detail : details) sb.append(detail);
    print("DEBUG", sb.toString(), null);
  }

  public void trace(@Nullable String message) { if (isTraceEnabled()) print("TRACE", message, null); }

  public void trace(@Nullable Throwable t) { if (isTraceEnabled()) print("TRACE", null, t); }

  public void info(@Nullable String message) { info(message, null); }

  public void info(@Nullable String message, @Nullable Throwable t) {
    if (!Boolean.getBoolean("idea.log.quiet")) print("INFO", message, t);
  }

  public void info(@Nullable Throwable t) { info(t == null ? null : t.getMessage(), t); }

  public void warn(@Nullable String message) { print("WARN", message, null); }

  public void warn(@Nullable Throwable t) { print("WARN", t == null ? null : t.getMessage(), t); }

  public void warn(@Nullable String message, @Nullable Throwable t) { print("WARN", message, t); }

  /**
   * Prints only the message, where the platform's logger also records a stack trace taken at the
   * call.
   */
  public void error(@Nullable String message) { print("ERROR", message, null); }

  public void error(@Nullable Throwable t) { print("ERROR", t == null ? null : t.getMessage(), t); }

  public void error(@Nullable String message, @Nullable Throwable t) { print("ERROR", message, t); }

  public void error(@Nullable String message, String @NotNull ... details) { print("ERROR", message + " " + String.join("\n", details), null); }

  public void error(@Nullable String message, Attachment @NotNull ... attachments) {
    print("ERROR", message + " " + java.util.Arrays.toString(attachments), null);
  }

  public void error(@Nullable String message, @Nullable Throwable t, String @NotNull ... details) {
    print("ERROR", message + " " + String.join("\n", details), t);
  }

  /**
   * A null message prints as "Assertion failed: null", with no stack trace, unlike the platform.
   */
  public boolean assertTrue(boolean value, @Nullable Object message) {
    if (!value) error("Assertion failed: " + message);
    return value;
  }

  public boolean assertTrue(boolean value) { return assertTrue(value, null); }

  public void debug(@NotNull Supplier<String> message) { if (isDebugEnabled()) print("DEBUG", message.get(), null); }
}
