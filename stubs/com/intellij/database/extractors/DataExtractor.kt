// Stand-in for the database plug-in's data extractor: only what this project calls. Turns a
// query's columns and rows into text.
package com.intellij.database.extractors

interface DataExtractor {
  fun extract(columns: List<String>, rows: List<List<Any?>>): String
}
