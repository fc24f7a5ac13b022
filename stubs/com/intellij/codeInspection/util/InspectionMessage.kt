// Stand-in for the IDE platform's InspectionMessage annotation: only what this project calls.
package com.intellij.codeInspection.util

annotation class InspectionMessage
