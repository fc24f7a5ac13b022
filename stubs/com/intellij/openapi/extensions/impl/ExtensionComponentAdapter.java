// Stand-in for the IDE platform's ExtensionComponentAdapter: only what this project calls.
// One registered extension: its implementation class (or a bean filled from its attributes),
// created on first use.
package com.intellij.openapi.extensions.impl;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.impl.Instantiator;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExtensionComponentAdapter {
  private final String myImplementationClassName;
  private final @Nullable String myBeanClassName;
  private final @Nullable String myOrderId;
  private final Map<String, String> myAttributes;
  private volatile Object myInstance;

  public ExtensionComponentAdapter(@NotNull String implementationClassName, @Nullable String beanClassName,
                                   @Nullable String orderId, @NotNull Map<String, String> attributes) {
    myImplementationClassName = implementationClassName;
    myBeanClassName = beanClassName;
    myOrderId = orderId;
    myAttributes = attributes;
  }

  /** An adapter for an extension object registered directly. */
  public ExtensionComponentAdapter(@NotNull Object instance, @Nullable String orderId) {
    this(instance.getClass().getName(), null, orderId, Map.of());
    myInstance = instance;
  }

  public @NotNull String getImplementationClassName() { return myImplementationClassName; }

  public @Nullable String getOrderId() { return myOrderId; }

  public @NotNull Map<String, String> getAttributes() { return myAttributes; }

  @SuppressWarnings("unchecked")
  public <T> @NotNull T createInstance(@NotNull ComponentManager componentManager) {
    Object instance = myInstance;
    if (instance == null) {
      synchronized (this) {
        instance = myInstance;
        if (instance == null) {
          instance = myBeanClassName != null
                     ? Instantiator.createBean(myBeanClassName, myAttributes)
                     : Instantiator.create(Instantiator.loadClass(myImplementationClassName), componentManager);
          myInstance = instance;
        }
      }
    }
    return (T)instance;
  }

  @Override
  public String toString() { return myImplementationClassName; }
}
