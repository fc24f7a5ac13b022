package com.intellij.dataspell.jupyter.sql.backend.fus

import com.intellij.internal.statistic.eventLog.StandInEventLog

object DSSQLCellDataProviderCollector {
  /** Counts a SQL cell run by where its data comes from. */
  fun logSqlCellStarted(dataProvider: Class<*>) = StandInEventLog.log("dataspell.sql.cell", "started", mapOf("data_provider" to dataProvider.simpleName))
}
