// Stand-in for the IDE platform's NullableFunction: only what this project calls.
package com.intellij.util;

public interface NullableFunction<Param, Result> extends Function<Param, Result> {
}
