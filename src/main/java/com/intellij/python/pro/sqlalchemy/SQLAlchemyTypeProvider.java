/*
 * Supplies types for SQLAlchemy code to the Python type evaluator through three entry points that
 * share only the static lookup tables and helper methods. getReferenceType types attributes
 * assigned in class bodies: column calls map to the Python value type of the column type,
 * relationship calls map to the target model instance (or a list of them), and declarative_base()
 * results map to the declarative base class. getReferenceExpressionType builds a keyword
 * constructor signature when a model class is called and types class-level column access as
 * InstrumentedAttribute. getCallType makes _generative-decorated methods return their own class
 * and picks the create_engine result by its strategy argument. Most checks go through
 * resolvesToQualifiedNameOwner, which compares a cheap last-name match before resolving.
 */
package com.intellij.python.pro.sqlalchemy;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.util.QualifiedName;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.python.ast.PyAstDecorator;
import com.jetbrains.python.ast.PyAstFunction;
import com.jetbrains.python.codeInsight.dataflow.scope.ScopeUtil;
import com.jetbrains.python.codeInsight.typing.PyTypingTypeProvider;
import com.jetbrains.python.psi.LanguageLevel;
import com.jetbrains.python.psi.Property;
import com.jetbrains.python.psi.PyCallExpression;
import com.jetbrains.python.psi.PyCallSiteExpression;
import com.jetbrains.python.psi.PyCallable;
import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyDecorator;
import com.jetbrains.python.psi.PyDecoratorList;
import com.jetbrains.python.psi.PyElementGenerator;
import com.jetbrains.python.psi.PyExpression;
import com.jetbrains.python.psi.PyFile;
import com.jetbrains.python.psi.PyFunction;
import com.jetbrains.python.psi.PyKeywordArgument;
import com.jetbrains.python.psi.PyPsiFacade;
import com.jetbrains.python.psi.PyQualifiedNameOwner;
import com.jetbrains.python.psi.PyReferenceExpression;
import com.jetbrains.python.psi.PyStringLiteralExpression;
import com.jetbrains.python.psi.PyTargetExpression;
import com.jetbrains.python.psi.PyTypedElement;
import com.jetbrains.python.psi.PyUtil;
import com.jetbrains.python.psi.impl.IntentionalUnstubbing;
import com.jetbrains.python.psi.impl.PyBuiltinCache;
import com.jetbrains.python.psi.resolve.PyQualifiedNameResolveContext;
import com.jetbrains.python.psi.resolve.PyResolveContext;
import com.jetbrains.python.psi.resolve.PyResolveImportUtil;
import com.jetbrains.python.psi.resolve.PyResolveUtil;
import com.jetbrains.python.psi.resolve.RatedResolveResult;
import com.jetbrains.python.psi.types.PyAnyType;
import com.jetbrains.python.psi.types.PyCallableParameter;
import com.jetbrains.python.psi.types.PyCallableParameterImpl;
import com.jetbrains.python.psi.types.PyCallableTypeImpl;
import com.jetbrains.python.psi.types.PyClassLikeType;
import com.jetbrains.python.psi.types.PyClassType;
import com.jetbrains.python.psi.types.PyClassTypeImpl;
import com.jetbrains.python.psi.types.PyCollectionType;
import com.jetbrains.python.psi.types.PyCollectionTypeImpl;
import com.jetbrains.python.psi.types.PyType;
import com.jetbrains.python.psi.types.PyTypeProviderBase;
import com.jetbrains.python.psi.types.PyTypeUtil;
import com.jetbrains.python.psi.types.PyUnionType;
import com.jetbrains.python.psi.types.PyUnsafeUnionType;
import com.jetbrains.python.psi.types.TypeEvalContext;
import com.jetbrains.python.pyi.PyiFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Analyze SQLAlchemy constructs in code
 */
public final class SQLAlchemyTypeProvider extends PyTypeProviderBase {
  /**
   * Maps a column type class's simple name to a standard library class. "Numeric" also appears in
   * ourQNameToBuiltin, so getColumnType gives a union of decimal.Decimal and float for it.
   */
  private static final Map<String, String> ourQNameToClass =
    ImmutableMap.<String, String>builder().put("Interval", "datetime.timedelta").put("DateTime", "datetime.datetime")
      .put("Date", "datetime.date").put("Time", "datetime.time").put("Numeric", "decimal.Decimal").build();
  /**
   * Maps the literal value of create_engine's strategy keyword to the engine class name;
   * getEngineType uses "plain" when the keyword is missing or not a string literal.
   */
  private static final Map<String, String> ourEngineToClass =
    ImmutableMap.<String, String>builder().put("plain", "sqlalchemy.engine.base.Engine")
      .put("threadlocal", "sqlalchemy.engine.threadlocal.TLEngine")
      .put("mock", "sqlalchemy.engine.strategies.MockEngineStrategy.MockConnection")
      .build();
  /**
   * Maps a column type class's simple name to a builtin class name resolved through
   * PyBuiltinCache.
   */
  private static final Map<String, String> ourQNameToBuiltin =
    ImmutableMap.<String, String>builder().put("Integer", "int").put("Numeric", "float").put("Boolean", "bool").build();
  /**
   * Last component of a callee such as db.Column, where the qualifier must be an instance of the
   * Flask SQLAlchemy extension class.
   */
  private static final Set<String> FLASK_COLUMN_MEMBER_NAMES = Set.of("Column", "mapped_column", "MappedColumn");
  /**
   * Generic return types of declared_attr methods whose type argument is taken as the attribute's
   * value type, e.g. Mapped[int] gives int.
   */
  private static final Set<String> DECLARED_ATTR_VALUE_WRAPPERS = Set.of(
    "sqlalchemy.orm.base.Mapped",
    "sqlalchemy.sql.schema.Column",
    "sqlalchemy.orm.attributes.InstrumentedAttribute",
    "sqlalchemy.orm.properties.MappedColumn"
  );


  /**
   * Handles class-body assignment targets in Python files: column definitions, then relationship
   * definitions, then any target assigned from declarative_base(). A column or relationship that
   * yields no type still falls through to the declarative_base check, except when the builtin list
   * class is missing.
   */
  @Override
  public Ref<PyType> getReferenceType(@NotNull PsiElement referenceTarget, @NotNull TypeEvalContext context, @Nullable PsiElement anchor) {
    if (referenceTarget instanceof PyTargetExpression target && referenceTarget.getContainingFile() instanceof PyFile) {
      final QualifiedName calleeName = target.getCalleeName();
      final PyFile pyFile = (PyFile)target.getContainingFile();

      // The column type comes from the type_ keyword if present, otherwise from the first
      // positional argument after an optional leading string literal naming the column.
      if (isColumnDefinition(target, context)) {
        // Reading the assigned value needs the file's AST, so the access is wrapped to allow
        // unstubbing explicitly.
        final PyCallExpression call = IntentionalUnstubbing.onFileOf(
          target,
          () -> PyUtil.as(target.findAssignedValue(), PyCallExpression.class)
        );
        if (call != null) {
          final PyExpression typeArgument = call.getKeywordArgument("type_");
          if (typeArgument != null) {
            return Ref.create(getColumnType(typeArgument, context));
          }
          final PyExpression[] args = call.getArguments();
          // Column("user_name", String) gives index 1 and so String; Column(Integer) gives index
          // 0; Column("name") alone has no type argument and falls through.
          final int index = args.length > 0 && args[0] instanceof PyStringLiteralExpression ? 1 : 0;
          if (args.length > index) {
            return Ref.create(getColumnType(args[index], context));
          }
        }
      }
      else if (isRelationshipDefinition(target, context)) {
        final PyCallExpression call = IntentionalUnstubbing.onFileOf(
          target,
          () -> PyUtil.as(target.findAssignedValue(), PyCallExpression.class)
        );
        if (call != null) {
          final PyBuiltinCache builtinCache = PyBuiltinCache.getInstance(call);
          final PyClass list = builtinCache.getClass("list");
          // Without the builtin list class no many-to-many type can be built, so null is returned
          // here for the whole target.
          if (list == null) return null;

          final PyExpression modelReference = call.getArgument(0, PyExpression.class);
          // A secondary keyword marks a many-to-many relationship, whose type becomes list[Model]
          // rather than Model.
          final boolean isManyToMany = call.getKeywordArgument("secondary") != null;
          // The model is given either as a reference to the class or as a string with its dotted
          // name, resolved in this file's scope; any other argument form gives no type.
          final var modelReferenceTypes = switch (modelReference) {
            case PyReferenceExpression reference -> PyTypeUtil.toStream(context.getType(reference));
            case PyStringLiteralExpression string -> {
              final String stringValue = string.getStringValue();
              final QualifiedName referencedName = QualifiedName.fromDottedString(stringValue);
              yield StreamEx.of(PyResolveUtil.resolveQualifiedNameInScope(referencedName, pyFile, context))
                .select(PyTypedElement.class)
                .map(context::getType);
            }
            // The null case covers a relationship call with no first argument.
            case null, default -> null;
          };
          if (modelReferenceTypes == null) {
            return null;
          }

          // Keeps only declarative model classes, turns each class object into its instance type,
          // wraps it in a list for many-to-many, and folds all candidates into one union; an empty
          // stream yields null.
          return modelReferenceTypes
            .select(PyClassType.class)
            .filter(x -> isDeclarativeModelClass(x.getPyClass(), context))
            .map(PyClassType::toInstance)
            .map(x -> isManyToMany
                      ? new PyCollectionTypeImpl(list, false, Collections.singletonList(x))
                      : x)
            .select(PyType.class)
            .foldLeft(PyUnionType::union)
            .map(Ref::create)
            .orElse(null);
        }
      }

      // A target assigned from declarative_base() is typed as the declarative base stub class
      // itself (a class object, not an instance); notNullToRef gives null if the stub cannot be
      // found.
      if (calleeName != null && resolvesToQualifiedNameOwner(calleeName, pyFile, context, PyFunction.class,
                                                             "sqlalchemy.orm.decl_api.declarative_base",
                                                             "sqlalchemy.ext.declarative.declarative_base")) {
        return PyTypeUtil.notNullToRef(getDeclarativeBaseStubType(target));
      }
    }
    return null;
  }

  /**
   * A target counts as a column only in a class body and only when its callee resolves to the
   * Column class, the mapped_column function or the MappedColumn class, or is a Flask db.Column
   * style call.
   */
  private static boolean isColumnDefinition(@NotNull PyTargetExpression target, final @NotNull TypeEvalContext context) {
    if (!(ScopeUtil.getScopeOwner(target) instanceof PyClass)) {
      return false; // <- Column or mapped_column inside of class scope
    }
    final QualifiedName calleeName = target.getCalleeName();
    return calleeName != null && target.getContainingFile() instanceof PyFile pyFile &&
           (resolvesToQualifiedNameOwner(calleeName, pyFile, context, PyClass.class, "sqlalchemy.sql.schema.Column")
            || resolvesToQualifiedNameOwner(calleeName, pyFile, context, PyQualifiedNameOwner.class,
                                            "sqlalchemy.orm._orm_constructors.mapped_column",
                                            "sqlalchemy.orm.properties.MappedColumn")
            || (isFlaskColumnDefinition(target, context)));
  }

  /**
   * Matches callees like db.Column where db resolves to a target assigned from a call to the Flask
   * SQLAlchemy class; for example db = SQLAlchemy(app) followed by name = db.Column(db.String)
   * matches through qualifier db and its callee SQLAlchemy. Callees with one component never
   * match.
   */
  private static boolean isFlaskColumnDefinition(@NotNull PyTargetExpression target, @NotNull TypeEvalContext context) {
    final QualifiedName calleeName = target.getCalleeName();
    if (calleeName != null && calleeName.getComponentCount() >= 2) {
      // Cheap check of the member name before resolving the qualifier object.
      if (FLASK_COLUMN_MEMBER_NAMES.contains(calleeName.getLastComponent())) {
        if (target.getContainingFile() instanceof PyFile pyFile) {
          QualifiedName qualifierName = calleeName.removeLastComponent();
          return StreamEx.of(PyResolveUtil.resolveQualifiedNameInScope(qualifierName, pyFile, context))
            .select(PyTargetExpression.class)
            .map(PyTargetExpression::getCalleeName)
            .nonNull()
            .anyMatch(qualifierCallee -> resolvesToQualifiedNameOwner(
              qualifierCallee,
              pyFile,
              context,
              PyClass.class,
              "flask_sqlalchemy.SQLAlchemy",
              "flask_sqlalchemy.extension.SQLAlchemy"
            ));
        }
      }
    }
    return false;
  }

  /**
   * Returns the type of the {@code target} if it is a parameterized {@code Mapped[T]} generic and {@code null} otherwise.
   */
  private static @Nullable PyClassType getMappedTypeFromAnnotation(@NotNull PyTargetExpression target, @NotNull TypeEvalContext context) {
    // The annotation is read through the typing provider, so name: Mapped[int] returns the generic
    // while a bare Mapped, which is not parameterized, returns null.
    var annotatedType = Ref.deref(new PyTypingTypeProvider().getReferenceType(target, context, target));
    if (annotatedType instanceof PyClassType genericType &&
        genericType.isParameterized() &&
        "sqlalchemy.orm.base.Mapped".equals(genericType.getClassQName())) {
      return genericType;
    }
    return null;
  }

  /**
   * A target counts as a relationship only in a class body and when its callee resolves to
   * relation or relationship in sqlalchemy.orm.
   */
  private static boolean isRelationshipDefinition(@NotNull PyTargetExpression target, final @NotNull TypeEvalContext context) {
    if (!(ScopeUtil.getScopeOwner(target) instanceof PyClass)) {
      return false; // <- relationship definition within class scope
    }
    final QualifiedName calleeName = target.getCalleeName();

    final PyFile pyFile = PyUtil.as(target.getContainingFile(), PyFile.class);
    return calleeName != null && pyFile != null &&
           resolvesToQualifiedNameOwner(calleeName, pyFile, context, PyQualifiedNameOwner.class, "sqlalchemy.orm.relation",
                                        "sqlalchemy.orm.relationship");
  }


  /**
   * Type of a synthesized constructor parameter: for a Mapped[T] annotation the element type T is
   * used, otherwise the attribute's inferred type, which for column targets comes from
   * getReferenceType above.
   */
  private static @Nullable PyType createTypeForArgument(@NotNull PyTargetExpression attr, @NotNull TypeEvalContext context) {
    var mappedColumnType = getMappedTypeFromAnnotation(attr, context);
    if (mappedColumnType != null) {
      return mappedColumnType.getIteratedItemType();
    }
    return context.getType(attr);
  }

  /**
   * The model class comes before its ancestors, so distinct by name keeps the closest declaration
   * and an overriding declared_attr method hides the inherited one.
   */
  private static @NotNull List<PyFunction> collectDeclaredAttrMethods(@NotNull PyClass modelClass,
                                                                      @NotNull TypeEvalContext context) {
    return StreamEx.of(modelClass)
      .append(modelClass.getAncestorClasses(context))
      .flatMap(cls -> StreamEx.of(cls.getMethods()))
      .filter(method -> isDeclaredAttrMethod(method, context))
      .distinct(PyAstFunction::getName)
      .toList();
  }

  /**
   * A method qualifies when any decorator's dotted name, such as declared_attr or
   * orm.declared_attr, resolves in the method's file to the declared_attr class.
   */
  private static boolean isDeclaredAttrMethod(@NotNull PyFunction method, @NotNull TypeEvalContext context) {
    final PyDecoratorList decoratorList = method.getDecoratorList();
    final PsiFile file = method.getContainingFile();

    if (decoratorList != null && file instanceof PyFile) {
      return StreamEx.of(decoratorList.getDecorators())
        .map(PyAstDecorator::getQualifiedName)
        .nonNull()
        .anyMatch(qn ->
                    resolvesToQualifiedNameOwner(
                      qn, (PyFile)file, context, PyClass.class,
                      "sqlalchemy.orm.decl_api.declared_attr", "sqlalchemy.ext.declarative.declared_attr"
                    ));
    }
    return false;
  }

  /**
   * Unwraps a return annotation like Mapped[str] or Column[str] to str; any other return type
   * gives the unknown type rather than null.
   */
  private static @Nullable PyType getDeclaredAttrType(@NotNull PyFunction method, @NotNull TypeEvalContext context) {
    final PyType returnType = context.getReturnType(method);
    if (returnType instanceof PyCollectionType genericType) {
      final var retClassQName = genericType.getClassQName();
      if (DECLARED_ATTR_VALUE_WRAPPERS.contains(retClassQName)) {
        return genericType.getIteratedItemType();
      }
    }
    return PyAnyType.getUnknown();
  }

  /**
   * Two cases: a reference used as the callee of a call to a declarative model gets a synthesized
   * keyword constructor type, and attribute access on a model class object gets an
   * InstrumentedAttribute type for its columns.
   */
  @Override
  public @Nullable PyType getReferenceExpressionType(@NotNull PyReferenceExpression referenceExpression, @NotNull TypeEvalContext context) {
    final PyResolveContext resolveContext = PyResolveContext.defaultContext(context);
    final PyCallExpression call = PyUtil.as(referenceExpression.getParent(), PyCallExpression.class);
    if (call != null) {
      // The first top-priority resolve result that is a declarative model class is used; other
      // results are ignored.
      final PyClass modelClass = findDeclarativeModelClass(referenceExpression.getReference(resolveContext), context);

      if (modelClass != null) {
        // When findInitOrNew finds an __init__ or __new__, normal inference is left to handle the
        // call and no signature is synthesized.
        if (modelClass.findInitOrNew(false, context) != null) {
          return null;
        }
        final List<PyTargetExpression> allClassAttributes = modelClass.getClassAttributesInherited(context);
        // Each inherited class attribute that is a column, a relationship or a Mapped[...]
        // annotation becomes a parameter named after it, with the Column default= value or None as
        // its default.
        final StreamEx<PyCallableParameter> columnParameters = StreamEx.of(allClassAttributes)
          .filter(target -> isColumnDefinition(target, context) || isRelationshipDefinition(target, context)
                            || getMappedTypeFromAnnotation(target, context) != null)
          .map(attr -> PyCallableParameterImpl
            .nonPsi(attr.getName(), createTypeForArgument(attr, context), getColumnDefaultValue(attr, context))
          );
        // declared_attr methods become parameters too, each with the default text "None".
        final StreamEx<PyCallableParameter> declaredAttrParameters = StreamEx.of(collectDeclaredAttrMethods(modelClass, context))
          .map(method -> PyCallableParameterImpl.<PyType>nonPsi(method.getName(), getDeclaredAttrType(method, context), "None"));
        // Distinct by name keeps the first occurrence, so a column or relationship parameter wins
        // over a declared_attr method of the same name.
        List<PyCallableParameter> parameters = columnParameters.append(declaredAttrParameters)
          .distinct(PyCallableParameter::getName)
          .toList();
        // The constructor's return type is the model's instance type, because isDefinition is
        // false.
        return new PyCallableTypeImpl(parameters, new PyClassTypeImpl(modelClass, false));
      }
    }
    // Handles class-level access such as User.name, where the qualifier's type is the model class
    // object rather than an instance.
    final PyExpression qualifier = referenceExpression.getQualifier();
    if (qualifier != null) {
      final PyClassType qualifierType = PyUtil.as(context.getType(qualifier), PyClassType.class);
      if (qualifierType != null && qualifierType.isDefinition() &&
          isDeclarativeModelClass(qualifierType.getPyClass(), context)) {
        final List<PsiElement> resolved = PyUtil.multiResolveTopPriority(referenceExpression, resolveContext);
        // Only old-style columns without a Mapped annotation are retyped here; Mapped-annotated
        // attributes are left to the typing provider.
        if (StreamEx.of(resolved)
              .select(PyTargetExpression.class)
              .anyMatch(e -> isColumnDefinition(e, context) && getMappedTypeFromAnnotation(e, context) == null)) {
          return StreamEx.of(resolved)
            .select(PyTypedElement.class)
            .map(elem -> {
              // Column targets become InstrumentedAttribute instances while every other resolved
              // element keeps its own type, and all are joined into one union.
              if (elem instanceof PyTargetExpression target && isColumnDefinition(target, context)) {
                return getClassType(elem, "sqlalchemy.orm.attributes.InstrumentedAttribute", false);
              }
              return context.getType(elem);
            })
            .collect(PyTypeUtil.toUnion());
        }
      }
    }
    return null;
  }

  /**
   * Returns the first top-priority resolve target that is a declarative model class, or null.
   */
  private static @Nullable PyClass findDeclarativeModelClass(@NotNull PsiPolyVariantReference reference,
                                                             @NotNull TypeEvalContext context) {
    return StreamEx.of(PyUtil.multiResolveTopPriority(reference))
      .select(PyClass.class)
      .findFirst(cls -> isDeclarativeModelClass(cls, context))
      .orElse(null);
  }

  /**
   * A class is a declarative model if its metaclass is DeclarativeMeta, or if some ancestor is
   * decorated with as_declarative or is the declarative base stub class, unless some ancestor is
   * MappedAsDataclass.
   */
  public static boolean isDeclarativeModelClass(@NotNull PyClass pyClass,
                                                @NotNull TypeEvalContext context) {
    final PyClassLikeType metaClass = pyClass.getMetaClassType(true, context);
    // explicit metaclass with DeclarativeMeta
    if (metaClass instanceof PyClassType && ((PyClassType)metaClass).getPyClass() == getDeclarativeMetaClass(pyClass)) {
      return true;
    }

    final List<PyClass> ancestors = pyClass.getAncestorClasses(context);

    // Null when no stub is found; then the equality check below matches no ancestor.
    final PyClass declarativeModelStub = ObjectUtils.doIfNotNull(
      getDeclarativeBaseStubType(pyClass),
      type -> ((PyClassType)type).getPyClass()
    );

    // Declarative base models are identified either by @as_declarative
    // or by inheriting from the declarative base stub class.
    // Dataclasses (models mapped as dataclasses), i.e. classes marked with
    // sqlalchemy.orm.decl_api.MappedAsDataclass must not be considered as declarative models
    boolean isDeclarativeModel = ContainerUtil.exists(
      ancestors,
      cls -> isDecoratedWithAsDeclarative(cls, context) || cls.equals(declarativeModelStub)
    );
    boolean isMappedAsDataclass = ContainerUtil.exists(
      ancestors,
      cls -> cls.getQualifiedName() != null && cls.getQualifiedName().equals("sqlalchemy.orm.decl_api.MappedAsDataclass")
    );
    return isDeclarativeModel && !isMappedAsDataclass;
  }

  /**
   * Only decorators whose dotted name resolves to the as_declarative function in decl_api count.
   */
  private static boolean isDecoratedWithAsDeclarative(@NotNull PyClass pyClass, @NotNull TypeEvalContext context) {
    PyDecoratorList decoratorList = pyClass.getDecoratorList();
    PsiFile file = pyClass.getContainingFile();
    if (decoratorList != null && file instanceof PyFile) {
      return StreamEx.of(decoratorList.getDecorators())
        .map(PyAstDecorator::getQualifiedName)
        .nonNull()
        .anyMatch(qn -> resolvesToQualifiedNameOwner(qn, (PyFile)file, context, PyFunction.class,
                                                     "sqlalchemy.orm.decl_api.as_declarative"));
    }
    return false;
  }

  /**
   * Cheaply requires that the actual name ends with the last component of some expected name
   * before resolving it in the anchor file's scope; resolved elements of expectedClass must then
   * have one of the expected qualified names. For example orm.relationship passes the first check
   * against sqlalchemy.orm.relationship and is then resolved and compared in full.
   */
  private static boolean resolvesToQualifiedNameOwner(
    @NotNull QualifiedName actual, @NotNull PyFile anchor, @NotNull TypeEvalContext context,
    @NotNull Class<? extends PyQualifiedNameOwner> expectedClass, String @NotNull ... expected
  ) {
    final List<QualifiedName> expectedQualified = ContainerUtil.map(
      expected, name -> QualifiedName.fromDottedString(name)
    );
    // A set of the expected names for the membership checks after resolution.
    final Set<String> expectedUnique = Sets.newHashSet(expected);

    // The name check skips the costly scope resolution for callees that cannot match.
    if (ContainerUtil.exists(
      expectedQualified,
      qn -> actual.endsWith(qn.getLastComponent())
    )) {
      return StreamEx.of(PyResolveUtil.resolveQualifiedNameInScope(actual, anchor, context))
        .select(expectedClass)
        .map(PyQualifiedNameOwner::getQualifiedName)
        .anyMatch(expectedUnique::contains);
    }

    return false;
  }

  /**
   * @return {@link PyClassType} for {@code _DeclarativeBase} stub.
   */
  public static @Nullable PyClassType getDeclarativeBaseStubType(@NotNull PsiElement anchor) {
    // First, trying to resolve the stable class sqlalchemy.orm.decl_api.DeclarativeBase.
    PyPsiFacade facade = PyPsiFacade.getInstance(anchor.getProject());
    // The public DeclarativeBase class is preferred when it resolves; true makes the result a
    // class-object type.
    PyClass declApiClass = facade.createClassByQName("sqlalchemy.orm.decl_api.DeclarativeBase", anchor);
    if (declApiClass != null) {
      return facade.createClassType(declApiClass, true);
    }

    // Another way: resolving the internal stub class sqlalchemy.orm.decl_api._DeclarativeBase.
    final QualifiedName declApiFqn = QualifiedName.fromDottedString("sqlalchemy.orm.decl_api._DeclarativeBase").removeLastComponent();

    // Import resolution needs a module; the containing file is used when present, otherwise the
    // anchor itself.
    final Module module = ModuleUtilCore.findModuleForPsiElement(ObjectUtils.notNull(anchor.getContainingFile(), anchor));
    if (module == null) {
      return null;
    }
    // The package sqlalchemy.orm.decl_api is resolved from the module, and only a .pyi stub file
    // among the results is accepted.
    final PyQualifiedNameResolveContext resolveContext = PyResolveImportUtil.fromModule(module).copyWithMembers();
    final PyiFile declApiStub = StreamEx.of(PyResolveImportUtil.resolveQualifiedName(declApiFqn, resolveContext))
      .select(PyiFile.class)
      .findFirst()
      .orElse(null);
    if (declApiStub == null) {
      return null;
    }
    // Looks up _DeclarativeBase inside that stub and takes the first class among its results.
    final PyClass declarativeBaseStub = StreamEx
      .of(declApiStub.multiResolveName("_DeclarativeBase", false))
      .map(RatedResolveResult::getElement)
      .select(PyClass.class)
      .findFirst()
      .orElse(null);
    if (declarativeBaseStub == null) {
      return null;
    }
    return facade.createClassType(declarativeBaseStub, true);
  }

  /**
   * Returns the DeclarativeMeta class, which isDeclarativeModelClass compares by identity to a
   * model's metaclass.
   */
  private static @Nullable PyClass getDeclarativeMetaClass(@NotNull PsiElement anchor) {
    final PyPsiFacade facade = PyPsiFacade.getInstance(anchor.getProject());
    return facade.createClassByQName("sqlalchemy.orm.decl_api.DeclarativeMeta", anchor);
  }

  /**
   * Returns null when the class cannot be resolved; with isDefinition false the type is an
   * instance type.
   */
  private static @Nullable PyClassType getClassType(@NotNull PsiElement anchor, @NotNull String qualifiedName, boolean isDefinition) {
    final PyPsiFacade facade = PyPsiFacade.getInstance(anchor.getProject());
    final PyClass pyClass = facade.createClassByQName(qualifiedName, anchor);
    return pyClass != null ? facade.createClassType(pyClass, isDefinition) : null;
  }

  /**
   * strategy="mock" gives MockConnection, a non-literal or absent strategy gives Engine through
   * "plain", and an unlisted literal such as "foo" gives null.
   */
  private static @Nullable Ref<PyType> getEngineType(@NotNull PyCallExpression callExpr) {
    final PyExpression argument = callExpr.getKeywordArgument("strategy");
    final String strategy = argument instanceof PyStringLiteralExpression ? ((PyStringLiteralExpression)argument).getStringValue() : "plain";
    return Optional.ofNullable(ourEngineToClass.get(strategy))
      .map(className -> PyClassTypeImpl.createTypeByQName(callExpr, className, false))
      .map(Ref::create)
      .orElse(null);
  }

  /**
   * A method decorated with a _generative decorator from sqlalchemy.sql.expression or
   * sqlalchemy.orm.query returns an instance of its containing class; a call to create_engine
   * returns the engine class chosen by its strategy argument.
   */
  @Override
  public @Nullable Ref<PyType> getCallType(@NotNull PyFunction function,
                                           @NotNull PyCallSiteExpression callSite,
                                           @NotNull TypeEvalContext context) {
    // for builder methods
    final PyDecoratorList decoratorList = function.getDecoratorList();
    if (decoratorList != null) {
      final PyClass containingClass = function.getContainingClass();
      // A decorated function outside any class returns null here, before the create_engine check
      // below is reached.
      if (containingClass == null) {
        return null;
      }
      for (PyDecorator decorator : decoratorList.getDecorators()) {
        final String name = decorator.getName();
        // The decorator's plain name is checked first, and only a matching name is resolved to
        // confirm it is one of the two known _generative functions.
        if ("_generative".equals(name)) {
          final PyResolveContext resolveContext = PyResolveContext.defaultContext(context);
          final boolean resolvesToGenerative = decorator.multiResolveCalleeFunction(resolveContext).stream()
            .map(PyQualifiedNameOwner::getQualifiedName)
            .anyMatch(qName -> "sqlalchemy.sql.expression._generative".equals(qName) ||
                               "sqlalchemy.orm.query._generative".equals(qName));
          if (resolvesToGenerative) {
            // The call's type becomes an instance of the class that declares the method, ignoring
            // the method's own return annotation.
            return Ref.create(new PyClassTypeImpl(containingClass, false));
          }
        }
      }
    }
    // engine type returned by create_engine, chosen by its "strategy" argument
    if (callSite instanceof PyCallExpression && "sqlalchemy.engine.create_engine".equals(function.getQualifiedName())) {
      return getEngineType((PyCallExpression)callSite);
    }
    return null;
  }

  /**
   * Accepts a type given as a class reference or as a call such as String(50), whose callee is
   * used; a constructor resolve result is turned into its class. The class must have a defined
   * python_type property getter, and the class defining that getter function is the one mapped by
   * name, which may differ from the referenced class.
   */
  private static @Nullable PyType getColumnType(@Nullable PyExpression expression, @NotNull TypeEvalContext context) {
    if (expression instanceof PyCallExpression) {
      expression = ((PyCallExpression)expression).getCallee();
    }
    if (!(expression instanceof PyReferenceExpression)) {
      return null;
    }
    final PyResolveContext resolveContext = PyResolveContext.defaultContext(context);
    PsiElement result = ((PyReferenceExpression)expression).getReference(resolveContext).resolve();
    if (result instanceof PyFunction) {
      result = PyUtil.turnConstructorIntoClass((PyFunction)result);
    }
    if (!(result instanceof PyClass)) {
      return null;
    }
    final Property pythonType = ((PyClass)result).findProperty("python_type", true, null);
    if (pythonType != null && pythonType.getGetter().isDefined()) {
      final PyCallable value = pythonType.getGetter().value();
      if (!(value instanceof PyFunction)) {
        return null;
      }
      final PyClass containingClass = ((PyFunction)value).getContainingClass();
      if (containingClass == null) {
        return null;
      }
      return getColumnType(containingClass);
    }
    return null;
  }

  /**
   * Maps by simple class name: String gives str, _Binary gives bytes, Integer gives int, Numeric
   * gives the union of decimal.Decimal and float, and a name in neither table gives null.
   */
  private static @Nullable PyType getColumnType(@NotNull PyClass columnClass) {
    final PyBuiltinCache cache = PyBuiltinCache.getInstance(columnClass);
    final String text = columnClass.getName();
    // Classes reaching here come from resolution, so they are expected to have a name.
    assert text != null;
    if (text.equals("String")) {
      return cache.getStringType(LanguageLevel.forElement(columnClass));
    }
    if (text.equals("_Binary")) {
      return cache.getBytesType(LanguageLevel.forElement(columnClass));
    }
    final List<PyClassType> classTypes = new ArrayList<>();
    final String className = ourQNameToClass.get(text);
    if (className != null) {
      final PyClass aClass = PyPsiFacade.getInstance(columnClass.getProject()).createClassByQName(className, columnClass);
      if (aClass != null) {
        classTypes.add(new PyClassTypeImpl(aClass, false));
      }
    }
    final String builtinName = ourQNameToBuiltin.get(text);
    if (builtinName != null) {
      final PyClassType classType = cache.getObjectType(builtinName);
      if (classType != null) {
        classTypes.add(classType);
      }
    }
    if (!classTypes.isEmpty()) {
      // The candidates are joined with an unsafe union so both listed types are kept.
      return PyUnsafeUnionType.unsafeUnion(classTypes);
    }
    return null;
  }

  /**
   * Value of {@code default} argument of Column() call or None if not specified
   */
  private static @NotNull PyExpression getColumnDefaultValue(@NotNull PyTargetExpression target, @NotNull TypeEvalContext context) {
    // Starts from a freshly generated None expression, which is returned when no default can be
    // read.
    var generator = PyElementGenerator.getInstance(target.getProject());
    var defaultExpression = generator.createExpressionFromText(LanguageLevel.forElement(target), "None");

    // The assigned call is read only when the context allows switching to the AST; otherwise the
    // default stays None.
    if (context.maySwitchToAST(target)) {
      final PyCallExpression callExpression = PyUtil.as(target.findAssignedValue(), PyCallExpression.class);
      if (callExpression != null) {
        for (PyExpression arg: callExpression.getArguments()) {
          // For Column(Integer, default=0) the keyword named default is found and its value 0
          // becomes the parameter default.
          if (arg.getName() != null && arg.getName().equals("default") && arg instanceof PyKeywordArgument keywordArgument) {
            var defaultValueExpr = keywordArgument.getValueExpression();
            if (defaultValueExpr != null) {
              defaultExpression = defaultValueExpr;
            }
            // The loop stops at the first default keyword even when its value expression is
            // missing, leaving None.
            break;
          }
        }
      }
    }

    return defaultExpression;
  }
}
