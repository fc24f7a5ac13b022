/*
 * Recognises Django form classes and lists their fields. getInstanceIfForm is the only way to
 * build a wrapper, so every wrapper holds a class that is BaseForm or derives from it.
 * getAllowedFields then scans that class's inherited class attributes and keeps those whose
 * inferred type is an instance of a form-field class. Both steps use isSubclass with the caller's
 * TypeEvalContext.
 */
package com.jetbrains.django.codeInsight.djangoForms;

import com.intellij.openapi.util.Key;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.django.model.modelApi.DjangoField;
import com.jetbrains.python.psi.PyCallExpression;
import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyTargetExpression;
import com.jetbrains.python.psi.types.PyClassType;
import com.jetbrains.python.psi.types.PyType;
import com.jetbrains.python.psi.types.TypeEvalContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Django form class: a subclass of {@code django.forms.forms.BaseForm} whose fields are the class
 * attributes, inherited ones included, that hold form fields.
 */
public final class DjangoFormWrapper {
  /**
   * The factory call that made a form or formset type.
   */
  public static final Key<PyCallExpression> DJANGO_MODEL_CLASS_CALL_SITE = Key.create("django.model.class.call.site");
  /**
   * Classes are matched only by exact qualified name, so a class that subclasses BaseForm under
   * another path counts only if BaseForm appears among its ancestors.
   */
  private static final String BASE_FORM = "django.forms.forms.BaseForm";
  private static final String FORM_FIELD = "django.forms.fields.Field";

  private final PyClass myFormClass;

  private DjangoFormWrapper(@NotNull PyClass formClass) {
    myFormClass = formClass;
  }

  public static @Nullable DjangoFormWrapper getInstanceIfForm(@NotNull PyClassType type, @NotNull TypeEvalContext context) {
    return isSubclass(type.getPyClass(), BASE_FORM, context) ? new DjangoFormWrapper(type.getPyClass()) : null;
  }

  public @NotNull List<DjangoField> getAllowedFields(@NotNull TypeEvalContext context) {
    List<DjangoField> fields = new ArrayList<>();
    for (PyTargetExpression attribute : myFormClass.getClassAttributesInherited(context)) {
      PyType type = context.getType(attribute);
      // isDefinition is true for the class object itself, so only instances are kept: `name =
      // forms.CharField()` is a field, while `name = forms.CharField` is skipped; an unnamed
      // attribute or an uninferred type is skipped too.
      if (attribute.getName() != null && type instanceof PyClassType classType && !classType.isDefinition() &&
          isSubclass(classType.getPyClass(), FORM_FIELD, context)) {
        fields.add(new DjangoField(attribute.getName(), type));
      }
    }
    return fields;
  }

  private static boolean isSubclass(@NotNull PyClass pyClass, @NotNull String qualifiedName, @NotNull TypeEvalContext context) {
    // The class itself counts as a match, so BaseForm and Field pass their own checks.
    return qualifiedName.equals(pyClass.getQualifiedName()) ||
           ContainerUtil.exists(pyClass.getAncestorClasses(context), ancestor -> qualifiedName.equals(ancestor.getQualifiedName()));
  }
}
