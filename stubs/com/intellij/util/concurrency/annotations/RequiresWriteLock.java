// Stand-in for the IDE platform's RequiresWriteLock: only what this project calls.
package com.intellij.util.concurrency.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RequiresWriteLock { }
