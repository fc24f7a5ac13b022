/*
 * Supplies Python type information for Django form and formset factory calls, and for reading a
 * field of a form by a string subscript. getReferenceType covers targets whose value must be
 * inferred without loading the AST, choosing a fixed type from the callee's last name alone.
 * getCallType covers analysable calls, building the type from the form and formset classes
 * actually passed, with fallbacks to the Django base classes. The model factory results carry
 * their call expression as user data under DjangoFormWrapper.DJANGO_MODEL_CLASS_CALL_SITE, and
 * getCallTypeForSubscription uses DjangoFormWrapper to map a literal key to a field type.
 */
package com.jetbrains.django.codeInsight.djangoForms;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.QualifiedName;
import com.jetbrains.django.DjangoFQNamesProvider;
import com.jetbrains.django.DjangoFunctionParams;
import com.jetbrains.django.model.modelApi.DjangoField;
import com.jetbrains.python.FunctionParameter;
import com.jetbrains.python.psi.PsiQuery;
import com.jetbrains.python.psi.PyCallExpression;
import com.jetbrains.python.psi.PyCallSiteExpression;
import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyExpression;
import com.jetbrains.python.psi.PyFunction;
import com.jetbrains.python.psi.PyPsiFacade;
import com.jetbrains.python.psi.PySubscriptionExpression;
import com.jetbrains.python.psi.PyTargetExpression;
import com.jetbrains.python.psi.PyTypedElement;
import com.jetbrains.python.psi.PyUtil;
import com.jetbrains.python.psi.StringLiteralExpression;
import com.jetbrains.python.psi.types.PyClassType;
import com.jetbrains.python.psi.types.PyClassTypeImpl;
import com.jetbrains.python.psi.types.PyCollectionTypeImpl;
import com.jetbrains.python.psi.types.PyType;
import com.jetbrains.python.psi.types.PyTypeParser;
import com.jetbrains.python.psi.types.PyTypeProviderBase;
import com.jetbrains.python.psi.types.TypeEvalContext;

import java.util.Collections;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DjangoFormTypeProvider extends PyTypeProviderBase {
  /**
   * Only target expressions handled from stubs qualify: when the context may switch to the AST
   * this returns null, so only the callee name recorded for the target is read and the call's
   * arguments are never inspected.
   */
  @Override public PyType getReferenceType(@NotNull PsiElement referenceTarget, TypeEvalContext context, @Nullable PsiElement anchor) {
    if (!(referenceTarget instanceof PyTargetExpression)) {
      return null;
    }
    if (context.maySwitchToAST(referenceTarget)) {
      return null;
    }
    final QualifiedName calleeName = ((PyTargetExpression)referenceTarget).getCalleeName();
    if (calleeName == null) {
      return null;
    }
    final String shortName = calleeName.getLastComponent();
    if (shortName == null) {
      return null;
    }

    // Every branch below needs the ModelForm class, so if it cannot be resolved from the target's
    // location no type is given, even for formset_factory.
    PyClass modelFormClass = PyPsiFacade.getInstance(referenceTarget.getProject())
                                        .createClassByQName(DjangoFQNamesProvider.MODEL_FORM_CLASS.getFirstName(), referenceTarget);
    if (modelFormClass == null) {
      return null;
    }
    PyClassType modelFormType = PyUtil.as(context.getType(modelFormClass), PyClassType.class);
    if (modelFormType == null) {
      return null;
    }
    // Without arguments the element type cannot be known, so the ModelForm type is used as the
    // element for both formset factories, whatever form was really passed.
    if ("formset_factory".equals(shortName)) {
      PyClass baseFormClass = PyPsiFacade.getInstance(referenceTarget.getProject())
                                         .createClassByQName(DjangoFQNamesProvider.BASE_FORMSET_CLASS.getFirstName(), referenceTarget);
      if (baseFormClass == null) return null;
      return new DjangoFormSetClassType(baseFormClass, modelFormType);
    }
    if ("modelform_factory".equals(shortName)) {
      return new DjangoFormClassType(modelFormClass);
    }
    if ("modelformset_factory".equals(shortName)) {
      PyClass baseFormClass = PyPsiFacade.getInstance(referenceTarget.getProject())
                                         .createClassByQName("django.forms.models.BaseModelFormSet", referenceTarget);
      if (baseFormClass == null) return null;
      return new DjangoFormSetClassType(baseFormClass, modelFormType);
    }
    return null;
  }

  @Override
  public @Nullable PyType getCallType(@NotNull PyFunction function, @Nullable PyCallSiteExpression callSite, @NotNull TypeEvalContext context) {
    if (callSite == null) {
      return null;
    }
    final String functionName = function.getName();

    // Any __getitem__ reached through a subscription is routed here; the check that the
    // subscripted value belongs to a form happens inside getCallTypeForSubscription.
    if ("__getitem__".equals(functionName) && callSite instanceof PySubscriptionExpression) {
      return getCallTypeForSubscription(context, callSite);
    }

    if (!(callSite instanceof PyCallExpression)) {
      return null;
    }
    final PyCallExpression call = (PyCallExpression)callSite;

    if ("formset_factory".equals(functionName)) {
      return getCallTypeForFormSetFactory(call, context);
    }

    if ("modelform_factory".equals(functionName)) {
      return getCallTypeForModelFactory(call, context);
    }
    if ("modelformset_factory".equals(functionName)) {
      return getCallTypeForModelFormSetFactory(call, context);
    }
    return null;
  }

  /**
   * Finds the argument bound to the given parameter and returns its type when that type is a class
   * type. Otherwise it parses the fallback qualified name in the call's scope, so
   * modelformset_factory(Book) with no formset argument resolves to BaseModelFormSet. A null
   * fallback, or a name that does not parse to a class, gives null.
   */
  @Nullable
  private static PyClassType getArgumentAsClass(@NotNull PyCallExpression callExpression,
                                                @NotNull FunctionParameter argument,
                                                @Nullable String fqNameToUseIfArgumentIsNotAClass,
                                                @NotNull TypeEvalContext context) {
    PyTypedElement argumentElement = callExpression.getArgument(argument, PyTypedElement.class);
    PyClassType argumentType = null;
    if (argumentElement != null) {
      argumentType = PyUtil.as(context.getType(argumentElement), PyClassType.class);
      if (argumentType != null) {
        return argumentType;
      }
    }
    if (fqNameToUseIfArgumentIsNotAClass == null) {
      return null;
    }
    PyClassType classType = PyUtil.as(PyTypeParser.getTypeByName(callExpression, fqNameToUseIfArgumentIsNotAClass), PyClassType.class);
    if (classType != null) {
      return classType;
    }
    return null;
  }

  @Nullable
  private static PyType getCallTypeForModelFormSetFactory(@NotNull PyCallExpression callSite, @NotNull TypeEvalContext context) {
    // The formset class is resolved before the form class; either one missing means no type.
    PyClassType formSetType = getArgumentAsClass(callSite, DjangoFunctionParams.MODEL_FORMSET_FORMSET, "django.forms.models.BaseModelFormSet", context);
    if (formSetType == null) return null;
    PyClassType formType = getArgumentAsClass(callSite, DjangoFunctionParams.MODEL_FORM_FORMSET_FORM, DjangoFQNamesProvider.MODEL_FORM_CLASS.getFirstName(), context);
    if (formType == null) return null;
    // The call site is stored both on the element form type and on the collection, so either can
    // later be traced back to the factory call.
    formType.putUserData(DjangoFormWrapper.DJANGO_MODEL_CLASS_CALL_SITE, callSite);
    // The formset class becomes a collection whose single element is the form type, and the true
    // flag makes the result the class definition, matching that the factory returns a class.
    PyClassTypeImpl result = new PyCollectionTypeImpl(formSetType.getPyClass(), true, Collections.singletonList(formType));
    result.putUserData(DjangoFormWrapper.DJANGO_MODEL_CLASS_CALL_SITE, callSite);
    return result;
  }

  private static PyType getCallTypeForModelFactory(@NotNull PyCallExpression callSite, @NotNull TypeEvalContext context) {
    PyClassType formType = getArgumentAsClass(callSite, DjangoFunctionParams.MODEL_FORM_FORMSET_FORM, DjangoFQNamesProvider.MODEL_FORM_CLASS.getFirstName(), context);
    if (formType == null) return null;
    // A fresh class type for the same class, marked as a definition, so the user data is set on
    // this result object.
    PyClassTypeImpl result = new PyClassTypeImpl(formType.getPyClass(), true);
    result.putUserData(DjangoFormWrapper.DJANGO_MODEL_CLASS_CALL_SITE, callSite);
    return result;
  }

  @Nullable
  private static PyType getCallTypeForFormSetFactory(@NotNull PyCallExpression callSite,
                                                     @NotNull TypeEvalContext context) {
    // The form argument has no fallback: if its type is not a class, formset_factory gets no type.
    PyClassType formType = getArgumentAsClass(callSite, DjangoFunctionParams.FORMSET_FACTORY_FORM, null, context);
    if (formType == null) return null;
    PyClassType formSetType = getArgumentAsClass(callSite, DjangoFunctionParams.FORMSET_FACTORY_FORMSET, "django.forms.formsets.BaseFormSet", context);
    if (formSetType == null) return null;
    // Unlike the model formset case, the element is built as an instance type of the form class.
    return new PyCollectionTypeImpl(formSetType.getPyClass(), true,
                                    Collections.singletonList(new PyClassTypeImpl(formType.getPyClass(), false)));
  }

  @Nullable
  private static PyType getCallTypeForSubscription(@NotNull TypeEvalContext context, @NotNull PyCallSiteExpression callSite) {
    PySubscriptionExpression subscription = (PySubscriptionExpression)callSite;
    // The subscripted value must have a class type; its value is used only for this check.
    PyClassType formType = PyUtil.as(context.getType(subscription.getOperand()), PyClassType.class);
    if (formType == null) {
      return null;
    }
    final PyExpression indexExpression = subscription.getIndexExpression();
    // Only a string literal key such as form["title"] can name a field; computed keys give no
    // type.
    final StringLiteralExpression index = PyUtil.as(indexExpression, StringLiteralExpression.class);
    if (index == null) {
      return null;
    }
    final String name = index.getStringValue();
    if (name == null) {
      return null;
    }
    // Walks two qualifier steps up from the subscription to the first typed element, whose type
    // must be recognised as a form by DjangoFormWrapper.
    PyTypedElement qualifier = new PsiQuery(subscription).qualifiers().qualifiers().getFirstElement(PyTypedElement.class);
    if (qualifier == null) {
      return null;
    }
    PyClassType modelFormType = PyUtil.as(context.getType(qualifier), PyClassType.class);
    if (modelFormType == null) {
      return null;
    }
    DjangoFormWrapper djangoFormWrapper = DjangoFormWrapper.getInstanceIfForm(modelFormType, context);
    if (djangoFormWrapper == null) return null;
    // The first allowed field whose name equals the key supplies the type, so with duplicate names
    // the earliest one wins and no match gives null.
    final Optional<DjangoField> fieldWrapper = djangoFormWrapper.getAllowedFields(context)
                                                                .stream()
                                                                .filter(f -> name.equals(f.getName()))
                                                                .findFirst();
    if (fieldWrapper.isPresent()) {
      return fieldWrapper.get().getFieldType();
    }
    return null;
  }
}
