package com.intellij.cwm.plugin.common.telephony

/** The parameters of an event that the conference page reports. */
class JitsiEventParameters(val values: Map<String, Any?>)

/** An event that the conference page reports, parsed. */
class JitsiEvent(val name: String, val parameters: JitsiEventParameters)
