// Stand-in for the IDE platform's localization annotations: only what this project calls.
package com.intellij.openapi.util

import kotlin.annotation.AnnotationTarget.CLASS
import kotlin.annotation.AnnotationTarget.FIELD
import kotlin.annotation.AnnotationTarget.FUNCTION
import kotlin.annotation.AnnotationTarget.LOCAL_VARIABLE
import kotlin.annotation.AnnotationTarget.PROPERTY
import kotlin.annotation.AnnotationTarget.TYPE
import kotlin.annotation.AnnotationTarget.VALUE_PARAMETER

object NlsContexts {
  annotation class DialogTitle

  @Target(CLASS, PROPERTY, FIELD, LOCAL_VARIABLE, VALUE_PARAMETER, FUNCTION, TYPE)
  annotation class DialogMessage

  annotation class Button

  annotation class Command

  annotation class Label

  @Target(TYPE)
  annotation class DetailedDescription
}

object NlsActions {
  annotation class ActionText
}
