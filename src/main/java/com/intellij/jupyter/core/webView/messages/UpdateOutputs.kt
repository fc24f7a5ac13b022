package com.intellij.jupyter.core.webView.messages

import com.fasterxml.jackson.databind.JsonNode

/** One output of a cell for the web view: its id, data, the cell ordinal and whether it is trusted. */
class Output(val outputId: String, val data: JsonNode, val index: Int, val isTrusted: Boolean)

/** Tells the web view which outputs to remove and which to add. */
class UpdateOutputs(val removed: Array<String>, val added: Array<Output>)
