/*
 * Registers SQLAlchemy's declared_attr as a known decorator that marks the decorated function as a
 * class method.
 */
package com.intellij.python.pro.sqlalchemy;

import com.jetbrains.python.psi.PyKnownDecorator;
import com.jetbrains.python.psi.PyKnownDecoratorProvider;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class SQLAlchemyKnownDecoratorProvider implements PyKnownDecoratorProvider {
  /**
   * One immutable list is built once and returned on every call.
   */
  private static final Collection<PyKnownDecorator> KNOWN_DECORATORS =
    List.of(new PyKnownDecorator.Builder("sqlalchemy.orm.decl_api.declared_attr").setClassMethod().build());

  @Override
  public @NotNull Collection<PyKnownDecorator> getKnownDecorators() {
    return KNOWN_DECORATORS;
  }
}
