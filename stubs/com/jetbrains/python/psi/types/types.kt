// Stand-in for the Python plug-in's type system: only what this project calls. An element's type is
// the first answer of the type providers (extension Pythonid.typeProvider), else what the
// hand-built element itself gives (a class, the instance its call makes, a function's given return
// type, a name's resolved element).
package com.jetbrains.python.psi.types

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.python.psi.PyCallSiteExpression
import com.jetbrains.python.psi.PyCallable
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyExpression
import com.jetbrains.python.psi.PyFunction
import com.jetbrains.python.psi.PyPsiFacade
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.PyTargetExpression
import com.jetbrains.python.psi.PyTypedElement
import com.jetbrains.python.psi.impl.PyElementImpl
import com.jetbrains.python.psi.impl.PyFunctionImpl
import java.util.stream.Collector
import java.util.stream.Collectors
import one.util.streamex.StreamEx

interface PyType {
  val name: String?
}

interface PyClassLikeType : PyType

interface PyClassType : PyClassLikeType, UserDataHolder {
  val pyClass: PyClass
  /** The class itself rather than an instance of it. */
  val isDefinition: Boolean
  val classQName: String? get() = pyClass.qualifiedName
  val isParameterized: Boolean get() = false
  val iteratedItemType: PyType? get() = null
  fun toInstance(): PyClassType
}

interface PyCollectionType : PyClassType {
  val elementTypes: List<PyType?>
}

open class PyClassTypeImpl(override val pyClass: PyClass, override val isDefinition: Boolean) : UserDataHolderBase(), PyClassType {
  override val name: String? get() = pyClass.name

  override fun toInstance(): PyClassType = if (isDefinition) PyClassTypeImpl(pyClass, false) else this

  override fun equals(other: Any?): Boolean =
    other != null && other.javaClass == javaClass && (other as PyClassTypeImpl).pyClass == pyClass && other.isDefinition == isDefinition

  override fun hashCode(): Int = pyClass.hashCode()

  companion object {
    @JvmStatic
    fun createTypeByQName(anchor: PsiElement, qualifiedName: String, isDefinition: Boolean): PyType? =
      PyPsiFacade.getInstance(anchor.project).createClassByQName(qualifiedName, anchor)?.let { PyClassTypeImpl(it, isDefinition) }
  }
}

open class PyCollectionTypeImpl(pyClass: PyClass, isDefinition: Boolean, override val elementTypes: List<PyType?>) :
  PyClassTypeImpl(pyClass, isDefinition), PyCollectionType {
  override val isParameterized: Boolean get() = true
  override val iteratedItemType: PyType? get() = elementTypes.firstOrNull()

  override fun toInstance(): PyClassType = if (isDefinition) PyCollectionTypeImpl(pyClass, false, elementTypes) else this

  override fun equals(other: Any?): Boolean = super.equals(other) && (other as PyCollectionTypeImpl).elementTypes == elementTypes
}

class PyUnionType private constructor(val members: Set<PyType>) : PyType {
  override val name: String get() = members.joinToString(" | ") { it.name.toString() }

  override fun equals(other: Any?): Boolean = other is PyUnionType && other.members == members

  override fun hashCode(): Int = members.hashCode()

  companion object {
    @JvmStatic
    fun union(type1: PyType?, type2: PyType?): PyType? = union(listOf(type1, type2))

    /** The types, unions flattened; one type is itself; no type (null) is unknown. */
    @JvmStatic
    fun union(types: Collection<PyType?>): PyType? {
      val members = LinkedHashSet<PyType>()
      for (type in types) {
        if (type == null) return null
        if (type is PyUnionType) members += type.members else members += type
      }
      return members.singleOrNull() ?: members.takeIf { it.isNotEmpty() }?.let(::PyUnionType)
    }
  }
}

object PyUnsafeUnionType {
  @JvmStatic
  fun unsafeUnion(types: Collection<PyType?>): PyType? = PyUnionType.union(types)
}

object PyAnyType {
  /** An unknown type is no type. */
  @JvmStatic
  fun getUnknown(): PyType? = null
}

interface PyCallableParameter {
  val name: String?
}

/** A parameter that no function declares; its default value is not kept. */
class PyCallableParameterImpl private constructor(override val name: String?, val type: PyType?) : PyCallableParameter {
  companion object {
    @JvmStatic
    fun nonPsi(name: String?, type: PyType?, defaultValue: PyExpression?): PyCallableParameter = PyCallableParameterImpl(name, type)

    @JvmStatic
    fun nonPsi(name: String?, type: PyType?, defaultValueText: String?): PyCallableParameter = PyCallableParameterImpl(name, type)
  }
}

class PyCallableTypeImpl(val parameters: List<PyCallableParameter>?, val returnType: PyType?) : PyType {
  override val name: String get() = "(${parameters.orEmpty().joinToString { it.name.toString() }}) -> ${returnType?.name}"
}

object PyTypeUtil {
  /** A union's members, or the type itself; nothing for no type. */
  @JvmStatic
  fun toStream(type: PyType?): StreamEx<PyType> = when (type) {
    null -> StreamEx.empty()
    is PyUnionType -> StreamEx.of(type.members)
    else -> StreamEx.of(type)
  }

  @JvmStatic
  fun <T> notNullToRef(value: T?): Ref<T>? = value?.let { Ref.create(it) }

  @JvmStatic
  fun toUnion(): Collector<PyType?, *, PyType?> = Collectors.collectingAndThen(Collectors.toList()) { PyUnionType.union(it) }
}

object PyTypeParser {
  /** The instance type of the class of that qualified name. */
  @JvmStatic
  fun getTypeByName(anchor: PsiElement, qualifiedName: String): PyType? = PyClassTypeImpl.createTypeByQName(anchor, qualifiedName, false)
}

interface PyTypeProvider {
  fun getReferenceExpressionType(referenceExpression: PyReferenceExpression, context: TypeEvalContext): PyType? = null

  /**
   * The type of a name's target. Providers here answer a `Ref<PyType>` (a known type, maybe none)
   * or a `PyType`: they were written against two versions of this API, and both are read.
   */
  fun getReferenceType(referenceTarget: PsiElement, context: TypeEvalContext, anchor: PsiElement?): Any? = null

  /** The type of a call of [function] at [callSite]: a `Ref<PyType>` or a `PyType`, as above. */
  fun getCallType(function: PyFunction, callSite: PyCallSiteExpression, context: TypeEvalContext): Any? = null

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<PyTypeProvider> = ExtensionPointName("Pythonid.typeProvider")
  }
}

open class PyTypeProviderBase : PyTypeProvider

class TypeEvalContext private constructor() {
  private val inProgress = HashSet<PsiElement>()

  fun getType(element: PyTypedElement): PyType? {
    if (!inProgress.add(element)) return null
    try {
      for (provider in PyTypeProvider.EP_NAME.extensionList) {
        val answer = when (element) {
          is PyReferenceExpression -> provider.getReferenceExpressionType(element, this)
          is PyTargetExpression -> provider.getReferenceType(element, this, null)
          is PyCallSiteExpression -> (element as? PyElementImpl)?.calleeFunction(this)?.let { provider.getCallType(it, element, this) }
          else -> null
        }
        if (answer is Ref<*>) return answer.get() as PyType?
        if (answer != null) return answer as PyType
      }
      return (element as? PyElementImpl)?.ownType(this)
    }
    finally {
      inProgress.remove(element)
    }
  }

  fun getReturnType(callable: PyCallable): PyType? = (callable as? PyFunctionImpl)?.returnType

  /** Hand-built PSI has no stubs: the tree is always there. */
  fun maySwitchToAST(element: PsiElement): Boolean = true

  companion object {
    @JvmStatic
    fun userInitiated(project: Project, origin: PsiFile?): TypeEvalContext = TypeEvalContext()
  }
}
