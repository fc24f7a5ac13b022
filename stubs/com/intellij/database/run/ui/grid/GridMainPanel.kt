// Stand-in for the database framework's GridMainPanel: only what this project calls. The panel
// that holds a data grid's table.
package com.intellij.database.run.ui.grid

import javax.swing.JPanel

open class GridMainPanel : JPanel()
