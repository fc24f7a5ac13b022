package com.intellij.scientific.tables.panel

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import javax.swing.JComponent

val DS_TABLE_DATA_KEY: DataKey<DSTable> = DataKey.create("DS_TABLE_DATA_KEY")

/** A data table in a notebook or console: its component, its lifetime, and the retriever of its rows, when it has a data source. */
class DSTable(val component: JComponent, val disposable: Disposable, val tableDataRetrieverFromDataSource: DSTableDataRetrieverFromDataSource?)
