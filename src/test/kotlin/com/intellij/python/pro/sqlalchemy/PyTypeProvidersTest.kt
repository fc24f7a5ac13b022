/*
 * Builds small Python modules by hand from PSI impl classes and checks what TypeEvalContext infers
 * for SQLAlchemy models and Django forms. The top-level helpers ref, call, assign, decorated and
 * imports shorten PSI construction, and Pyo3Test reuses decorated. show turns a PyType into
 * compact text so assertions compare strings. Each test registers the library modules it needs
 * with PyFileImpl, then a user module that imports from them, and then queries the types of
 * elements it kept in locals.
 */
package com.intellij.python.pro.sqlalchemy

import com.intellij.idea.TestHost
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.python.ast.PyAstFunction
import com.jetbrains.python.psi.PyExpression
import com.jetbrains.python.psi.impl.PyCallExpressionImpl
import com.jetbrains.python.psi.impl.PyClassImpl
import com.jetbrains.python.psi.impl.PyDecoratorImpl
import com.jetbrains.python.psi.impl.PyFileImpl
import com.jetbrains.python.psi.impl.PyFunctionImpl
import com.jetbrains.python.psi.impl.PyImportElementImpl
import com.jetbrains.python.psi.impl.PyKeywordArgumentImpl
import com.jetbrains.python.psi.impl.PyReferenceExpressionImpl
import com.jetbrains.python.psi.impl.PyStringLiteralExpressionImpl
import com.jetbrains.python.psi.impl.PySubscriptionExpressionImpl
import com.jetbrains.python.psi.impl.PyTargetExpressionImpl
import com.jetbrains.python.psi.types.PyCallableParameterImpl
import com.jetbrains.python.psi.types.PyCallableTypeImpl
import com.jetbrains.python.psi.types.PyClassType
import com.jetbrains.python.psi.types.PyCollectionType
import com.jetbrains.python.psi.types.PyType
import com.jetbrains.python.psi.types.PyUnionType
import com.jetbrains.python.psi.types.TypeEvalContext
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/**
 * A bare name when qualifier is null; otherwise a qualified access such as User.id.
 */
fun ref(name: String, qualifier: PyExpression? = null) = PyReferenceExpressionImpl(name, qualifier)

fun call(callee: String, vararg arguments: PyExpression) = PyCallExpressionImpl(ref(callee), *arguments)

fun assign(name: String, value: PyExpression) = PyTargetExpressionImpl(name, value)

/**
 * Gives a function with one decorator named by the string, for example decorated("count",
 * "property") for a property.
 */
fun decorated(name: String, decorator: String) = PyFunctionImpl(name, listOf(PyDecoratorImpl(decorator)))

/**
 * Each name becomes an import element whose target is module.name. For example,
 * imports("sqlalchemy.orm", "relationship") yields one element pointing at
 * sqlalchemy.orm.relationship.
 */
fun imports(module: String, vararg names: String) = names.map { PyImportElementImpl(it, "$module.$it") }.toTypedArray()

/** What a type reads as: `C` for an instance, `type[C]` for the class, `C[E]` for a collection of E. */
fun show(type: PyType?): String = when (type) {
  is PyClassType -> {
    // Collections are tested first because they are also class types. Element types are rendered
    // recursively and comma-joined, so a list of Address reads list[Address].
    val name = if (type is PyCollectionType) "${type.name}[${type.elementTypes.joinToString { show(it) }}]" else type.name.toString()
    // A class object, as opposed to an instance, wraps the whole name, so a formset class reads
    // type[BaseFormSet[ContactForm]].
    if (type.isDefinition) "type[$name]" else name
  }
  is PyUnionType -> type.members.joinToString(" | ") { show(it) }
  else -> type.toString()
}

/** The SQLAlchemy and Django type providers, through the stand-in type system, on hand-built modules. */
class PyTypeProvidersTest {
  private val project: Project = TestHost.start("light", Files.createTempDirectory("sources").toString())!!.let { TestHost.project!! }
  /**
   * One user-initiated context serves the whole test instance and is bound to the project started
   * just above.
   */
  private val context = TypeEvalContext.userInitiated(project, null)

  init {
    // Registers the builtin classes that the expected types name, such as int, str and list, once
    // per test instance.
    PyFileImpl(project, "builtins", *listOf("int", "str", "bytes", "list").map { PyClassImpl(it) }.toTypedArray())
  }

  @AfterEach
  fun tearDown() = TestHost.stop()

  /**
   * The cast means any element that is not a PyTypedElement fails with a ClassCastException
   * instead of giving a type.
   */
  private fun type(element: PsiElement) = show(context.getType(element as com.jetbrains.python.psi.PyTypedElement))

  private fun sqlAlchemy() {
    // Each column type class carries a python_type property, and the tests expect Integer columns
    // to read int and String columns to read str.
    PyFileImpl(project, "sqlalchemy.sql.sqltypes", *listOf("Integer", "String").map { PyClassImpl(it, decorated("python_type", "property")) }.toTypedArray())
    PyFileImpl(project, "sqlalchemy.sql.schema", PyClassImpl("Column"))
    PyFileImpl(project, "sqlalchemy.orm", PyFunctionImpl("relationship"))
    PyFileImpl(project, "sqlalchemy.orm.attributes", PyClassImpl("InstrumentedAttribute"))
    PyFileImpl(project, "sqlalchemy.orm.decl_api", PyFunctionImpl("declarative_base"), PyClassImpl("DeclarativeBase"), PyClassImpl("declared_attr"))
    PyFileImpl(project, "sqlalchemy.engine", PyFunctionImpl("create_engine"))
    // MockConnection is nested inside MockEngineStrategy, and create_engine with strategy "mock"
    // is expected to resolve to it.
    PyFileImpl(project, "sqlalchemy.engine.strategies", PyClassImpl("MockEngineStrategy", PyClassImpl("MockConnection")))
  }

  @Test
  fun `columns are typed by their column type, the model gets a constructor and class access gives attributes`() {
    sqlAlchemy()
    // __tablename__ uses declared_attr. The test expects it to become a classmethod and still to
    // appear as an untyped constructor parameter.
    val tableName = decorated("__tablename__", "declared_attr")
    // The name column passes a string label before its type. Its type is still expected to come
    // from String, not from the first argument.
    val user = PyClassImpl("User", assign("id", call("Column", ref("Integer"))), assign("name", call("Column", PyStringLiteralExpressionImpl("name"), ref("String"))),
                           tableName, superClasses = listOf(ref("Base")))
    // Kept so the test can ask for the callee's type, which is expected to be the generated
    // constructor.
    val constructor = ref("User")
    val attribute = ref("id", ref("User"))
    PyFileImpl(project, "models", *imports("sqlalchemy.sql.schema", "Column"), *imports("sqlalchemy.sql.sqltypes", "Integer", "String"),
               *imports("sqlalchemy.orm.decl_api", "declarative_base", "declared_attr"),
               assign("Base", call("declarative_base")), user, assign("u", PyCallExpressionImpl(constructor)), assign("c", attribute))

    assertEquals("int", type(user.statements[0]))
    assertEquals("str", type(user.statements[1]))
    // The constructor lists the class attributes in declaration order: id, name, then
    // __tablename__.
    val init = context.getType(constructor) as PyCallableTypeImpl
    assertEquals(listOf("id", "name", "__tablename__"), init.parameters!!.map { it.name })
    // A missing parameter type goes through the else branch of show and reads null, which is what
    // __tablename__ gives.
    assertEquals(listOf("int", "str", "null"), init.parameters!!.map { show((it as PyCallableParameterImpl).type) })
    assertEquals("User", show(init.returnType))
    // Reading id on the class, not on an instance, gives InstrumentedAttribute instead of int.
    assertEquals("InstrumentedAttribute", type(attribute))
    assertEquals(PyAstFunction.Modifier.CLASSMETHOD, tableName.modifier)
  }

  @Test
  fun `relationships, classes outside the declarative base and engines`() {
    sqlAlchemy()
    val address = PyClassImpl("Address", superClasses = listOf(ref("Base")))
    val plain = PyClassImpl("Plain", assign("id", call("Column", ref("Integer"))))
    // address passes the class itself, addresses passes a string name plus secondary, and plain
    // targets a class outside the declarative base.
    val user = PyClassImpl("User", assign("address", call("relationship", ref("Address"))),
                           assign("addresses", call("relationship", PyStringLiteralExpressionImpl("Address"), PyKeywordArgumentImpl("secondary", ref("t")))),
                           assign("plain", call("relationship", ref("Plain"))), superClasses = listOf(ref("Base")))
    val plainCall = ref("Plain")
    PyFileImpl(project, "models", *imports("sqlalchemy.sql.schema", "Column"), *imports("sqlalchemy.sql.sqltypes", "Integer"),
               *imports("sqlalchemy.orm", "relationship"), *imports("sqlalchemy.orm.decl_api", "declarative_base"),
               *imports("sqlalchemy.engine", "create_engine"), assign("Base", call("declarative_base")), address, plain, user,
               assign("p", PyCallExpressionImpl(plainCall)), assign("mock", call("create_engine", PyKeywordArgumentImpl("strategy", PyStringLiteralExpressionImpl("mock")))),
               assign("odd", call("create_engine", PyKeywordArgumentImpl("strategy", PyStringLiteralExpressionImpl("odd")))))
    // The models file is reached through a class because the PyFileImpl result was not kept.
    val models = address.containingFile as PyFileImpl

    // A plain relationship gives an instance of its target, and one with secondary gives a list of
    // it.
    assertEquals("Address", type(user.statements[0]))
    assertEquals("list[Address]", type(user.statements[1]))
    // A relationship to Plain gives no type, since Plain does not derive from Base.
    assertNull(context.getType(user.statements[2] as PyTargetExpressionImpl))
    // Plain is outside the declarative base, so its callee types as the class itself rather than a
    // generated constructor.
    assertEquals("type[Plain]", type(plainCall))
    // strategy "mock" gives MockConnection. The last statement is the odd assignment, and an
    // unknown strategy gives null.
    assertEquals("MockConnection", type(models.statements.first { (it as? PyTargetExpressionImpl)?.name == "mock" }))
    assertNull(context.getType(models.statements.last() as PyTargetExpressionImpl))
  }

  @Test
  fun `a formset factory gives a formset of its form, and a form's item its field`() {
    PyFileImpl(project, "django.forms.formsets", PyClassImpl("BaseFormSet"), PyFunctionImpl("formset_factory"))
    PyFileImpl(project, "django.forms.fields", PyClassImpl("Field"), PyClassImpl("CharField", superClasses = listOf(ref("Field"))))
    PyFileImpl(project, "django.forms.forms", PyClassImpl("BaseForm", PyFunctionImpl("__getitem__")), PyClassImpl("Form", superClasses = listOf(ref("BaseForm"))))
    // Subscripting a form instance with the declared field name is expected to give that field's
    // type; email is not declared on ContactForm.
    val field = PySubscriptionExpressionImpl(ref("form"), PyStringLiteralExpressionImpl("name"))
    val missing = PySubscriptionExpressionImpl(ref("form"), PyStringLiteralExpressionImpl("email"))
    val formSet = assign("ContactFormSet", call("formset_factory", ref("ContactForm")))
    PyFileImpl(project, "app.forms", *imports("django.forms.formsets", "formset_factory"), *imports("django.forms.fields", "CharField"),
               *imports("django.forms.forms", "Form"), PyClassImpl("ContactForm", assign("name", call("CharField")), superClasses = listOf(ref("Form"))),
               formSet, assign("form", call("ContactForm")), assign("f", field), assign("m", missing))

    // formset_factory is expected to return a formset class parameterized by the form passed to
    // it.
    assertEquals("type[BaseFormSet[ContactForm]]", type(formSet))
    assertEquals("CharField", type(field))
    // An undeclared key gives null even though BaseForm defines __getitem__.
    assertNull(context.getType(missing))
  }
}
