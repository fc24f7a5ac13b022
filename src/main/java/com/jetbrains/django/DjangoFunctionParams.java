package com.jetbrains.django;

import com.jetbrains.python.FunctionParameter;

/**
 * Parameters of Django's form factories, by position and keyword:
 * {@code formset_factory(form, formset=BaseFormSet, ...)},
 * {@code modelform_factory(model, form=ModelForm, ...)} and
 * {@code modelformset_factory(model, form=ModelForm, formfield_callback=None, formset=BaseModelFormSet, ...)}.
 */
public final class DjangoFunctionParams {
  public static final FunctionParameter FORMSET_FACTORY_FORM = new FunctionParameter(0, "form");
  public static final FunctionParameter FORMSET_FACTORY_FORMSET = new FunctionParameter(1, "formset");
  public static final FunctionParameter MODEL_FORM_FORMSET_FORM = new FunctionParameter(1, "form");
  public static final FunctionParameter MODEL_FORMSET_FORMSET = new FunctionParameter(3, "formset");

  private DjangoFunctionParams() {
  }
}
