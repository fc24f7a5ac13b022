package com.jetbrains.django.model.modelApi;

import com.jetbrains.python.psi.types.PyType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A field of a Django form or model: its name and the type of the field object.
 */
public final class DjangoField {
  private final String myName;
  private final PyType myFieldType;

  public DjangoField(@NotNull String name, @Nullable PyType fieldType) {
    myName = name;
    myFieldType = fieldType;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @Nullable PyType getFieldType() {
    return myFieldType;
  }
}
