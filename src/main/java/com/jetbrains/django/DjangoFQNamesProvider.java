package com.jetbrains.django;

import org.jetbrains.annotations.NotNull;

/**
 * Django classes by their qualified names, the defining module's name first.
 */
public enum DjangoFQNamesProvider {
  MODEL_FORM_CLASS("django.forms.models.ModelForm"),
  BASE_FORMSET_CLASS("django.forms.formsets.BaseFormSet");

  private final String[] myNames;

  DjangoFQNamesProvider(String... names) {
    myNames = names;
  }

  public @NotNull String getFirstName() {
    return myNames[0];
  }
}
