// Stand-in for the database framework's TimeZonedTime: only what this project calls.
package com.intellij.database.extractors.tz

import java.time.OffsetTime

class TimeZonedTime(val value: OffsetTime)
