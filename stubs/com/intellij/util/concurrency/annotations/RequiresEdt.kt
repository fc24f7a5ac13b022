// Stand-in for the IDE platform's threading annotations: only what this project calls.
package com.intellij.util.concurrency.annotations

annotation class RequiresEdt
