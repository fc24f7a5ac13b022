// Stand-in for the Python plug-in's PSI implementation: only what this project calls. No parser:
// a tree is built by creating its elements, children first, e.g. the module `models`:
//   PyFileImpl(project, "models", PyImportElementImpl("Column", "sqlalchemy.sql.schema.Column"),
//     PyClassImpl("User", PyTargetExpressionImpl("id", PyCallExpressionImpl(PyReferenceExpressionImpl("Column"), ...))))
// A file joins the project's Python files (PyPsiFacade) when it is made.
package com.jetbrains.python.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.ResolveResult
import com.intellij.psi.util.QualifiedName
import com.jetbrains.python.FunctionParameter
import com.jetbrains.python.ast.PyAstFunction
import com.jetbrains.python.psi.LanguageLevel
import com.jetbrains.python.psi.Property
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyCallable
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyDecorator
import com.jetbrains.python.psi.PyDecoratorList
import com.jetbrains.python.psi.PyExpression
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyFunction
import com.jetbrains.python.psi.PyKeywordArgument
import com.jetbrains.python.psi.PyKnownDecoratorProvider
import com.jetbrains.python.psi.PyPsiFacade
import com.jetbrains.python.psi.PyQualifiedNameOwner
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.PyStringLiteralExpression
import com.jetbrains.python.psi.PySubscriptionExpression
import com.jetbrains.python.psi.PyTargetExpression
import com.jetbrains.python.psi.PyTypedElement
import com.jetbrains.python.psi.PyUtil
import com.jetbrains.python.psi.resolve.PyResolveContext
import com.jetbrains.python.psi.resolve.RatedResolveResult
import com.jetbrains.python.psi.types.PyCallableTypeImpl
import com.jetbrains.python.psi.types.PyClassLikeType
import com.jetbrains.python.psi.types.PyClassType
import com.jetbrains.python.psi.types.PyClassTypeImpl
import com.jetbrains.python.psi.types.PyType
import com.jetbrains.python.psi.types.TypeEvalContext
import java.util.function.Supplier

abstract class PyElementImpl : PsiElement {
  private var parentElement: PsiElement? = null

  override fun getParent(): PsiElement? = parentElement

  /**
   * An element that has no file above it throws here, while in the plug-in every valid element has
   * a project.
   */
  override fun getProject(): Project = parentElement?.project ?: error("$this is in no file")

  override fun getContainingFile(): PsiFile? = generateSequence<PsiElement>(this) { it.parent }.filterIsInstance<PsiFile>().firstOrNull()

  protected fun <T : PsiElement?> adopt(child: T): T = child.also { (it as? PyElementImpl)?.parentElement = this }

  /** The type when no provider gives one. */
  open fun ownType(context: TypeEvalContext): PyType? = null

  /** The function a call at this element calls. */
  open fun calleeFunction(context: TypeEvalContext): PyFunction? = null

  companion object {
    private fun context(element: PsiElement) = TypeEvalContext.userInitiated(element.project, element.containingFile)

    /** What [name] names in [statements] (a file's or a class body's), imports followed. */
    private fun declared(statements: List<PsiElement>, name: String, project: Project): List<PsiElement> = statements.flatMap {
      when {
        it is PyImportElementImpl && it.visibleName == name ->
          PyPsiFacade.getInstance(project).resolveQualifiedName(QualifiedName.fromDottedString(it.importedName))
        it is PyClass && it.name == name || it is PyFunction && it.name == name || it is PyTargetExpression && it.name == name -> listOf(it)
        else -> emptyList()
      }
    }

    /** The members named [name] of a module, of a class (the first of its ancestors that has one), or of a value's class. */
    fun members(owner: PsiElement, name: String, context: TypeEvalContext?): List<PsiElement> = when (owner) {
      is PyFileImpl -> declared(owner.statements, name, owner.project)
      is PyClassImpl -> (listOf(owner) + owner.getAncestorClasses(context)).asSequence()
        .map { declared((it as PyClassImpl).statements, name, owner.project) }.firstOrNull { it.isNotEmpty() }.orEmpty()
      is PyTypedElement -> ((context ?: context(owner)).getType(owner) as? PyClassType)?.let { members(it.pyClass, name, context) }.orEmpty()
      else -> emptyList()
    }

    /** [name] looked up from [element] outwards through the class bodies and the file, then in the builtins. */
    fun resolveInScope(element: PsiElement, name: String): List<PsiElement> {
      val scopes = generateSequence(element) { it.parent }.mapNotNull { (it as? PyClassImpl)?.statements ?: (it as? PyFileImpl)?.statements }
      return scopes.map { declared(it, name, element.project) }.firstOrNull { it.isNotEmpty() }
             ?: PyBuiltinCache.getInstance(element).file?.let { declared(it.statements, name, element.project) }.orEmpty()
    }

    fun resolveQualified(element: PsiElement, name: QualifiedName, context: TypeEvalContext?): List<PsiElement> =
      name.components.drop(1).fold(resolveInScope(element, name.components.first())) { found, member ->
        found.flatMap { members(it, member, context) }
      }

    /** The dotted name of a chain of names, as `a.b.c`. */
    fun dottedName(expression: PyExpression?): QualifiedName? {
      if (expression !is PyReferenceExpression) return null
      val qualifier = expression.qualifier ?: return QualifiedName(listOf(expression.name!!))
      return dottedName(qualifier)?.let { QualifiedName(it.components + expression.name!!) }
    }

    fun qualifiedNameIn(element: PsiElement, name: String): String? =
      generateSequence(element.parent) { it.parent }.firstNotNullOfOrNull { (it as? PyClass)?.qualifiedName ?: (it as? PyFileImpl)?.qualifiedName }
        ?.let { "$it.$name" }
  }
}

open class PyFileImpl(
  private val project: Project,
  /** The module's dotted name. */
  val qualifiedName: String,
  vararg statements: PsiElement,
  private val virtualFile: VirtualFile? = null,
) : PyElementImpl(), PyFile {
  val statements: List<PsiElement> = statements.map { adopt(it) }

  init {
    PyPsiFacade.getInstance(project).files += this
  }

  override fun getProject(): Project = project

  override fun getVirtualFile(): VirtualFile? = virtualFile

  override fun getContainingFile(): PsiFile = this
}

/** `from <module> import <name> as <visibleName>`, or `import <module> as <visibleName>`. */
class PyImportElementImpl(val visibleName: String, val importedName: String) : PyElementImpl()

/** A name as written in a declaration. */
class PyIdentifierImpl : PyElementImpl()

/** A class; a keyword argument `metaclass=...` among its superclasses gives its metaclass. */
class PyClassImpl(
  override val name: String,
  vararg statements: PsiElement,
  superClasses: List<PyExpression> = emptyList(),
  decorators: List<PyDecorator> = emptyList(),
) : PyElementImpl(), PyClass {
  val statements: List<PsiElement> = statements.map { adopt(it) }
  private val superClassExpressions = superClasses.map { adopt(it) }
  override val decoratorList: PyDecoratorList? = decorators.takeIf { it.isNotEmpty() }?.let { adopt(PyDecoratorListImpl(it)) }
  override val nameIdentifier: PsiElement = adopt(PyIdentifierImpl())
  override val qualifiedName: String? get() = qualifiedNameIn(this, name)
  override val methods: Array<PyFunction> get() = statements.filterIsInstance<PyFunction>().toTypedArray()

  private fun contextOrNew(context: TypeEvalContext?) = context ?: TypeEvalContext.userInitiated(project, containingFile)

  /**
   * Walks depth-first through the superclass expressions and drops duplicates. For `class D(B, C)`
   * with `B(A)` and `C(A)` this gives B, A, C, while the plug-in's PSI follows the C3 method
   * resolution order and gives B, C, A. Keyword arguments such as `metaclass=` are skipped.
   */
  override fun getAncestorClasses(context: TypeEvalContext?): List<PyClass> {
    val result = LinkedHashSet<PyClass>()
    for (expression in superClassExpressions.filter { it !is PyKeywordArgument }) {
      val superClass = (contextOrNew(context).getType(expression) as? PyClassType)?.pyClass ?: continue
      result += superClass
      result += superClass.getAncestorClasses(context)
    }
    return result.toList()
  }

  override fun getMetaClassType(inherited: Boolean, context: TypeEvalContext): PyClassLikeType? =
    superClassExpressions.filterIsInstance<PyKeywordArgument>().firstOrNull { it.name == "metaclass" }?.valueExpression
      ?.let { context.getType(it) as? PyClassLikeType }
    ?: if (inherited) getAncestorClasses(context).firstNotNullOfOrNull { it.getMetaClassType(false, context) } else null

  private fun classes(inherited: Boolean, context: TypeEvalContext?): List<PyClass> =
    if (inherited) listOf(this) + getAncestorClasses(context) else listOf(this)

  /**
   * Finds only methods whose decorator name ends in `property`. The plug-in's PSI also finds a
   * property made by assigning a `property(...)` call in the class body.
   */
  override fun findProperty(name: String, inherited: Boolean, context: TypeEvalContext?): Property? =
    classes(inherited, context).flatMap { it.methods.toList() }
      .firstOrNull { it.name == name && it.decoratorList?.decorators.orEmpty().any { d -> d.name == "property" } }?.let { Property(it) }

  override fun findInitOrNew(inherited: Boolean, context: TypeEvalContext?): PyFunction? =
    classes(inherited, context).flatMap { it.methods.toList() }.firstOrNull { it.name == "__init__" || it.name == "__new__" }

  override fun getClassAttributesInherited(context: TypeEvalContext): List<PyTargetExpression> =
    classes(true, context).flatMap { (it as PyClassImpl).statements.filterIsInstance<PyTargetExpression>() }

  override fun ownType(context: TypeEvalContext): PyType = PyClassTypeImpl(this, true)
}

/** A function; a hand-built function has no body, so its return type is given. */
class PyFunctionImpl(
  override val name: String,
  decorators: List<PyDecorator> = emptyList(),
  val returnType: PyType? = null,
) : PyElementImpl(), PyFunction {
  override val decoratorList: PyDecoratorList? = decorators.takeIf { it.isNotEmpty() }?.let { adopt(PyDecoratorListImpl(it)) }
  override val nameIdentifier: PsiElement = adopt(PyIdentifierImpl())
  override val containingClass: PyClass? get() = parent as? PyClass
  override val qualifiedName: String? get() = qualifiedNameIn(this, name)

  /** A class method when decorated with `classmethod` or a decorator that a known-decorator provider calls class-method-like. */
  override val modifier: PyAstFunction.Modifier?
    get() {
      val known = PyKnownDecoratorProvider.EP_NAME.extensionList.flatMap { it.getKnownDecorators() }.filter { it.isClassMethod }.map { it.qualifiedName }
      val classMethod = decoratorList?.decorators.orEmpty().any { decorator ->
        val names = listOf(decorator.qualifiedName.toString()) +
                    resolveQualified(decorator, decorator.qualifiedName!!, null).mapNotNull { (it as? PyQualifiedNameOwner)?.qualifiedName }
        names.any { it == "classmethod" || it == "builtins.classmethod" || it in known }
      }
      // Gives only CLASSMETHOD or null, while the plug-in's PSI also reports STATICMETHOD for
      // `staticmethod`.
      return if (classMethod) PyAstFunction.Modifier.CLASSMETHOD else null
    }
}

class PyDecoratorImpl(name: String) : PyElementImpl(), PyDecorator {
  override val qualifiedName: QualifiedName = QualifiedName.fromDottedString(name)
  override val name: String? get() = qualifiedName.lastComponent

  override fun multiResolveCalleeFunction(context: PyResolveContext): List<PyCallable> =
    resolveQualified(this, qualifiedName, context.typeEvalContext).filterIsInstance<PyCallable>()
}

class PyDecoratorListImpl(decorators: List<PyDecorator>) : PyElementImpl(), PyDecoratorList {
  override val decorators: Array<PyDecorator> = decorators.map { adopt(it) }.toTypedArray()
}

/** `name = value` in a file or a class body. */
class PyTargetExpressionImpl(override val name: String, value: PyExpression? = null) : PyElementImpl(), PyTargetExpression {
  private val value = adopt(value)
  override val calleeName: QualifiedName? get() = (value as? PyCallExpression)?.callee?.let { dottedName(it) }
  override val qualifiedName: String? get() = qualifiedNameIn(this, name)

  override fun findAssignedValue(): PyExpression? = value

  override fun ownType(context: TypeEvalContext): PyType? = value?.let { context.getType(it) }
}

class PyReferenceExpressionImpl(override val name: String, qualifier: PyExpression? = null) : PyElementImpl(), PyReferenceExpression {
  override val qualifier: PyExpression? = adopt(qualifier)

  /** A plain name in its scopes; `module.name` in the module; `value.name` in the value's class. */
  fun resolve(context: TypeEvalContext): List<PsiElement> {
    val qualifier = qualifier ?: return resolveInScope(this, name)
    val modules = (qualifier as? PyReferenceExpressionImpl)?.resolve(context).orEmpty().filterIsInstance<PyFileImpl>()
    return if (modules.isNotEmpty()) modules.flatMap { members(it, name, context) } else members(qualifier, name, context)
  }

  override fun getReference(context: PyResolveContext): PsiPolyVariantReference = object : PsiPolyVariantReference {
    override fun multiResolve(incompleteCode: Boolean): Array<ResolveResult> =
      resolve(context.typeEvalContext).map { RatedResolveResult(it) }.toTypedArray()
  }

  override fun ownType(context: TypeEvalContext): PyType? = resolve(context).firstNotNullOfOrNull { (it as? PyTypedElement)?.let(context::getType) }
}

/** The arguments of a call, as in the parser's tree: a call's callee is its child, its arguments are not. */
class PyArgumentListImpl(arguments: Array<out PyExpression>) : PyElementImpl() {
  val arguments: Array<PyExpression> = arguments.map { adopt(it) }.toTypedArray()
}

class PyCallExpressionImpl(callee: PyExpression, vararg arguments: PyExpression) : PyElementImpl(), PyCallExpression {
  override val callee: PyExpression = adopt(callee)
  override val arguments: Array<PyExpression> = adopt(PyArgumentListImpl(arguments)).arguments
  private val positional get() = arguments.filter { it !is PyKeywordArgument }

  override fun getKeywordArgument(keyword: String): PyExpression? =
    arguments.filterIsInstance<PyKeywordArgument>().firstOrNull { it.name == keyword }?.valueExpression

  override fun <T : PsiElement> getArgument(index: Int, argClass: Class<T>): T? = PyUtil.`as`(positional.getOrNull(index), argClass)

  override fun <T : PsiElement> getArgument(parameter: FunctionParameter, argClass: Class<T>): T? =
    PyUtil.`as`(getKeywordArgument(parameter.name) ?: positional.getOrNull(parameter.position), argClass)

  override fun calleeFunction(context: TypeEvalContext): PyFunction? =
    (callee as? PyReferenceExpressionImpl)?.resolve(context)?.filterIsInstance<PyFunction>()?.firstOrNull()

  /** A class called gives an instance; a function, its return type. */
  override fun ownType(context: TypeEvalContext): PyType? = when (val type = context.getType(callee)) {
    is PyClassType -> if (type.isDefinition) type.toInstance() else null
    is PyCallableTypeImpl -> type.returnType
    else -> calleeFunction(context)?.let { context.getReturnType(it) }
  }
}

class PyKeywordArgumentImpl(override val name: String, value: PyExpression) : PyElementImpl(), PyKeywordArgument {
  override val valueExpression: PyExpression = adopt(value)

  override fun ownType(context: TypeEvalContext): PyType? = context.getType(valueExpression)
}

class PyStringLiteralExpressionImpl(override val stringValue: String) : PyElementImpl(), PyStringLiteralExpression {
  /**
   * Always gives the builtins' `str` class type, or null when no `builtins` file was built. The
   * plug-in's literal gives `bytes` for a `b` prefix.
   */
  override fun ownType(context: TypeEvalContext): PyType? = PyBuiltinCache.getInstance(this).getStringType(LanguageLevel.forElement(this))
}

/** `operand[index]`: a call of the operand's `__getitem__`. */
class PySubscriptionExpressionImpl(operand: PyExpression, index: PyExpression) : PyElementImpl(), PySubscriptionExpression {
  override val operand: PyExpression = adopt(operand)
  override val indexExpression: PyExpression = adopt(index)

  override fun calleeFunction(context: TypeEvalContext): PyFunction? =
    (context.getType(operand) as? PyClassType)?.let { members(it.pyClass, "__getitem__", context) }?.filterIsInstance<PyFunction>()?.firstOrNull()

  override fun ownType(context: TypeEvalContext): PyType? = calleeFunction(context)?.let { context.getReturnType(it) }
}

/** The classes of the module `builtins` among the project's Python files. */
class PyBuiltinCache private constructor(val file: PyFileImpl?) {
  fun getClass(name: String): PyClass? = file?.statements?.filterIsInstance<PyClass>()?.firstOrNull { it.name == name }

  fun getObjectType(name: String): PyClassType? = getClass(name)?.let { PyClassTypeImpl(it, false) }

  fun getStringType(level: LanguageLevel): PyClassType? = getObjectType("str")

  fun getBytesType(level: LanguageLevel): PyClassType? = getObjectType("bytes")

  companion object {
    // Searches the project's hand-built files anew on each call, taking the first one named
    // `builtins`. With none, every lookup gives null, unlike the plug-in's cache, which reads the
    // SDK's builtins.
    @JvmStatic
    fun getInstance(anchor: PsiElement): PyBuiltinCache =
      PyBuiltinCache(PyPsiFacade.getInstance(anchor.project).files.filterIsInstance<PyFileImpl>().firstOrNull { it.qualifiedName == "builtins" })
  }
}

object IntentionalUnstubbing {
  /** Hand-built PSI has no stubs: runs [block]. */
  @JvmStatic
  fun <T> onFileOf(element: PsiElement, block: Supplier<T>): T = block.get()
}
