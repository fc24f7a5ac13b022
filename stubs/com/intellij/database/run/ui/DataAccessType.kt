// Stand-in for the database framework's DataAccessType: only what this project calls.
package com.intellij.database.run.ui

enum class DataAccessType { DATABASE_DATA, DATA_WITH_MUTATIONS }
