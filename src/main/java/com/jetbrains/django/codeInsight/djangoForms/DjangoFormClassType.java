package com.jetbrains.django.codeInsight.djangoForms;

import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.types.PyClassTypeImpl;

import org.jetbrains.annotations.NotNull;

/**
 * A form class made by a form factory.
 */
public final class DjangoFormClassType extends PyClassTypeImpl {
  public DjangoFormClassType(@NotNull PyClass formClass) {
    super(formClass, true);
  }
}
