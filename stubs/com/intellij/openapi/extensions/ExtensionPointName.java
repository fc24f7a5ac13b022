// Stand-in for the IDE platform's ExtensionPointName: only what this project calls.
package com.intellij.openapi.extensions;

import com.intellij.openapi.application.ApplicationManager;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExtensionPointName<T> {
  private final String myName;

  public ExtensionPointName(@NotNull String name) { myName = name; }

  public static <T> @NotNull ExtensionPointName<T> create(@NotNull String name) { return new ExtensionPointName<>(name); }

  public @NotNull String getName() { return myName; }

  public @NotNull ExtensionPoint<T> getPoint() { return getPoint(null); }

  public @NotNull ExtensionPoint<T> getPoint(@Nullable AreaInstance areaInstance) {
    AreaInstance area = areaInstance == null ? ApplicationManager.getApplication() : areaInstance;
    return area.getExtensionArea().getExtensionPoint(this);
  }

  public @NotNull List<T> getExtensionList() { return getPoint().getExtensionList(); }

  public @NotNull List<T> getExtensionList(@Nullable AreaInstance areaInstance) { return getPoint(areaInstance).getExtensionList(); }

  @SuppressWarnings("unchecked")
  public T @NotNull [] getExtensions() { return (T[])getExtensionList().toArray(); }

  public @NotNull Stream<T> extensions() { return getExtensionList().stream(); }

  public boolean hasAnyExtensions() { return !getExtensionList().isEmpty(); }

  /**
   * A predicate that throws ends the search here with that exception, where the platform logs it
   * and goes on to the next extension.
   */
  public @Nullable T findFirstSafe(@NotNull Predicate<? super T> predicate) {
    for (T extension : getExtensionList()) {
      if (predicate.test(extension)) return extension;
    }
    return null;
  }

  public @Nullable T findExtension(@NotNull Class<? extends T> instanceOf) {
    for (T extension : getExtensionList()) {
      if (instanceOf.isInstance(extension)) return extension;
    }
    return null;
  }

  public void addExtensionPointListener(@NotNull ExtensionPointListener<T> listener, @Nullable com.intellij.openapi.Disposable parentDisposable) {
    getPoint().addExtensionPointListener(listener, false, parentDisposable);
  }

  @Override
  public String toString() { return myName; }
}
