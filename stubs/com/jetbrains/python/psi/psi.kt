// Stand-in for the Python plug-in's PSI: only what this project calls. Nothing parses Python here:
// a tree is built by creating its elements (com.jetbrains.python.psi.impl), each file under its
// module's qualified name, and names resolve through those files.
package com.jetbrains.python.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.util.QualifiedName
import com.jetbrains.python.FunctionParameter
import com.jetbrains.python.ast.PyAstDecorator
import com.jetbrains.python.ast.PyAstFunction
import com.jetbrains.python.psi.impl.PyElementImpl
import com.jetbrains.python.psi.impl.PyReferenceExpressionImpl
import com.jetbrains.python.psi.resolve.PyResolveContext
import com.jetbrains.python.psi.types.PyClassLikeType
import com.jetbrains.python.psi.types.PyClassType
import com.jetbrains.python.psi.types.PyClassTypeImpl
import com.jetbrains.python.psi.types.TypeEvalContext
import java.util.concurrent.CopyOnWriteArrayList

interface PyTypedElement : PsiElement

interface PyQualifiedNameOwner : PsiElement {
  val qualifiedName: String?
}

interface PyExpression : PyTypedElement {
  val name: String? get() = null
}

interface PyReferenceOwner : PsiElement {
  fun getReference(context: PyResolveContext): PsiPolyVariantReference
}

interface PyReferenceExpression : PyExpression, PyReferenceOwner {
  val qualifier: PyExpression?
}

interface PyCallSiteExpression : PyExpression

interface PyCallExpression : PyCallSiteExpression {
  val callee: PyExpression?
  val arguments: Array<PyExpression>
  fun getKeywordArgument(keyword: String): PyExpression?
  fun <T : PsiElement> getArgument(index: Int, argClass: Class<T>): T?
  fun <T : PsiElement> getArgument(parameter: FunctionParameter, argClass: Class<T>): T?
}

interface PySubscriptionExpression : PyCallSiteExpression {
  val operand: PyExpression
  val indexExpression: PyExpression?
}

interface StringLiteralExpression : PsiElement {
  val stringValue: String
}

interface PyStringLiteralExpression : PyExpression, StringLiteralExpression

interface PyKeywordArgument : PyExpression {
  val valueExpression: PyExpression?
}

interface PyTargetExpression : PyExpression, PyQualifiedNameOwner {
  /** The dotted name of the callee when the assigned value is a call. */
  val calleeName: QualifiedName?
  fun findAssignedValue(): PyExpression?
}

interface PyCallable : PyTypedElement, PyQualifiedNameOwner {
  val name: String?
}

interface PyFunction : PyCallable, PyAstFunction {
  val decoratorList: PyDecoratorList?
  val containingClass: PyClass?
  val nameIdentifier: PsiElement?
  val modifier: PyAstFunction.Modifier?
}

interface PyDecoratorList : PsiElement {
  val decorators: Array<PyDecorator>
}

interface PyDecorator : PyAstDecorator, PsiElement {
  val name: String?
  fun multiResolveCalleeFunction(context: PyResolveContext): List<PyCallable>
}

interface PyClass : PyTypedElement, PyQualifiedNameOwner {
  val name: String?
  val nameIdentifier: PsiElement?
  val methods: Array<PyFunction>
  val decoratorList: PyDecoratorList?
  fun getAncestorClasses(context: TypeEvalContext?): List<PyClass>
  fun getMetaClassType(inherited: Boolean, context: TypeEvalContext): PyClassLikeType?
  fun findProperty(name: String, inherited: Boolean, context: TypeEvalContext?): Property?
  fun findInitOrNew(inherited: Boolean, context: TypeEvalContext?): PyFunction?
  fun getClassAttributesInherited(context: TypeEvalContext): List<PyTargetExpression>
}

interface PyFile : PsiFile

/** A property: the getter is defined when one was given. */
class Property(getter: PyCallable?) {
  val getter: Maybe<PyCallable> = Maybe(getter)
}

class Maybe<T>(private val value: T?) {
  val isDefined: Boolean get() = value != null

  fun value(): T? = value
}

class PyKnownDecorator(val qualifiedName: String, val isClassMethod: Boolean) {
  class Builder(private val qualifiedName: String) {
    private var classMethod = false

    fun setClassMethod() = apply { classMethod = true }

    fun build(): PyKnownDecorator = PyKnownDecorator(qualifiedName, classMethod)
  }
}

interface PyKnownDecoratorProvider {
  fun getKnownDecorators(): Collection<PyKnownDecorator>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<PyKnownDecoratorProvider> = ExtensionPointName("Pythonid.knownDecoratorProvider")
  }
}

object PyUtil {
  @JvmStatic
  fun <T> `as`(value: Any?, cls: Class<T>): T? = if (cls.isInstance(value)) cls.cast(value) else null

  @JvmStatic
  fun multiResolveTopPriority(reference: PsiPolyVariantReference): List<PsiElement> = reference.multiResolve(false).mapNotNull { it.element }

  @JvmStatic
  fun multiResolveTopPriority(owner: PyReferenceOwner, context: PyResolveContext): List<PsiElement> =
    multiResolveTopPriority(owner.getReference(context))

  /** The class of an `__init__` or `__new__`. */
  @JvmStatic
  fun turnConstructorIntoClass(function: PyFunction): PyClass? = function.containingClass?.takeIf { function.name in setOf("__init__", "__new__") }
}

/** The project's Python files by module name, and the classes in them. */
@Service(Service.Level.PROJECT)
class PyPsiFacade {
  val files: MutableList<PyFile> = CopyOnWriteArrayList()

  /** The modules (files) and the members that a dotted name names, the longest module name first. */
  fun resolveQualifiedName(name: QualifiedName): List<PsiElement> {
    for (count in name.componentCount downTo 1) {
      val moduleName = name.components.take(count).joinToString(".")
      val modules = files.filter { (it as? com.jetbrains.python.psi.impl.PyFileImpl)?.qualifiedName == moduleName }
      if (modules.isEmpty()) continue
      return name.components.drop(count).fold(modules as List<PsiElement>) { found, member ->
        found.flatMap { PyElementImpl.members(it, member, null) }
      }
    }
    return emptyList()
  }

  /**
   * The anchor is ignored and the name is looked up in every file of the facade's list, whereas
   * the plug-in resolves it from the anchor's module and SDK; of several matching classes the
   * first one found is returned.
   */
  fun createClassByQName(qualifiedName: String, anchor: PsiElement): PyClass? =
    resolveQualifiedName(QualifiedName.fromDottedString(qualifiedName)).filterIsInstance<PyClass>().firstOrNull()

  fun createClassType(pyClass: PyClass, isDefinition: Boolean): PyClassType = PyClassTypeImpl(pyClass, isDefinition)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PyPsiFacade = project.service()
  }
}

class PyElementGenerator {
  /** No parser here: the text is taken as a name, as `None` is. */
  fun createExpressionFromText(languageLevel: LanguageLevel, text: String): PyExpression = PyReferenceExpressionImpl(text)

  companion object {
    private val instance = PyElementGenerator()

    @JvmStatic
    fun getInstance(project: Project): PyElementGenerator = instance
  }
}

/** A query over elements: each step maps them on. */
class PsiQuery private constructor(private val elements: List<PsiElement>) {
  constructor(element: PsiElement) : this(listOf(element))

  /** Each element's qualifier (a subscription's operand); an unqualified element stays. */
  fun qualifiers(): PsiQuery = PsiQuery(elements.map {
    when (it) {
      is PyReferenceExpression -> it.qualifier ?: it
      is PySubscriptionExpression -> it.operand
      else -> it
    }
  })

  fun <T : PsiElement> getFirstElement(cls: Class<T>): T? = elements.firstNotNullOfOrNull { PyUtil.`as`(it, cls) }
}
