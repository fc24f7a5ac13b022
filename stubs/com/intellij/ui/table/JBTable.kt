// Stand-in for the IDE platform's JBTable: only what this project calls. A plain JTable.
package com.intellij.ui.table

import javax.swing.JTable
import javax.swing.table.TableModel

open class JBTable(model: TableModel) : JTable(model)
