package com.jetbrains.django.codeInsight.djangoForms;

import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.types.PyClassType;
import com.jetbrains.python.psi.types.PyCollectionTypeImpl;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * A formset class whose forms are instances of the given form type.
 */
public final class DjangoFormSetClassType extends PyCollectionTypeImpl {
  public DjangoFormSetClassType(@NotNull PyClass formSetClass, @NotNull PyClassType formType) {
    super(formSetClass, true, Collections.singletonList(formType.toInstance()));
  }
}
