// Stand-in for the IDE platform's Topic: only what this project calls.
package com.intellij.util.messages;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import org.jetbrains.annotations.NotNull;

public class Topic<L> {
  private final String myDisplayName;
  private final Class<L> myListenerClass;

  public Topic(@NotNull String displayName, @NotNull Class<L> listenerClass) {
    myDisplayName = displayName;
    myListenerClass = listenerClass;
  }

  public Topic(@NotNull Class<L> listenerClass) { this(listenerClass.getSimpleName(), listenerClass); }

  /**
   * The direction is dropped here, whereas the platform's Topic keeps it to decide which child
   * buses a publish reaches.
   */
  public Topic(@NotNull String displayName, @NotNull Class<L> listenerClass, @NotNull BroadcastDirection direction) {
    this(displayName, listenerClass);
  }

  public Topic(@NotNull Class<L> listenerClass, @NotNull BroadcastDirection direction) { this(listenerClass); }

  public static <L> @NotNull Topic<L> create(@NotNull String displayName, @NotNull Class<L> listenerClass) {
    return new Topic<>(displayName, listenerClass);
  }

  public @NotNull String getDisplayName() { return myDisplayName; }

  public @NotNull Class<L> getListenerClass() { return myListenerClass; }

  @Override
  public String toString() { return myDisplayName; }

  public enum BroadcastDirection { TO_CHILDREN, NONE, TO_PARENT, TO_DIRECT_CHILDREN }

  @Retention(RetentionPolicy.SOURCE)
  @Target({ElementType.FIELD, ElementType.TYPE})
  public @interface AppLevel { }

  @Retention(RetentionPolicy.SOURCE)
  @Target({ElementType.FIELD, ElementType.TYPE})
  public @interface ProjectLevel { }
}
