/*
 * Holds the uv survey id, shared by config and dialog, and its start date.
 */
@file:JvmName("UvSupportFeedbackSurveyConfigKt")

package com.intellij.pycharm.pro.surveys.uvSupportSurvey

import java.time.LocalDate

internal const val UV_SUPPORT_SURVEY_ID = "pycharm_uv_support_survey"

internal val SURVEY_START_DATE: LocalDate = LocalDate.of(2026, 8, 1)
