/*
 * Converts between legacy Date/Timestamp values and java.time types for the data grid's date
 * editors, and builds Dates from cell values given as text or numbers. Most conversions go through
 * text: a SimpleDateFormat set to the default zone formats the value and a DateTimeFormatter with
 * matching pattern letters parses it (or the reverse), so the era field G carries BC dates across.
 * If that round trip fails, the method logs a warning and falls back to a direct java.time
 * conversion. The shared SimpleDateFormat instances are mutable, so every method that uses them is
 * synchronized on the class.
 */
package com.intellij.database.run.ui.grid.editors;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.datagrid.DataConsumer;
import com.intellij.database.datagrid.DataGrid;
import com.intellij.database.datagrid.DataGridUtil;
import com.intellij.database.datagrid.ModelIndex;
import com.intellij.database.extractors.tz.TimeZonedTime;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.remote.jdbc.helpers.JdbcNativeUtil;
import com.intellij.database.run.ui.DataAccessType;
import com.intellij.database.util.DbImplUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.ObjectUtils;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DataGridFormattersUtil {
  public static final LocalDate START_DATE = LocalDate.of(1970, 1, 1);
  private static final Logger LOG = Logger.getInstance(DataGridFormattersUtil.class);

  private DataGridFormattersUtil() {
  }

  /**
   * Types without an era field, such as LocalTime, get DEFAULT_ERA, which is the ERA value of ISO
   * CE dates.
   */
  public static int getEra(@NotNull TemporalAccessor date) {
    return date.isSupported(ChronoField.ERA) ? date.get(ChronoField.ERA) : DEFAULT_ERA;
  }

  /**
   * Returns true for SQLite, and for MySQL only when a local data source's exact driver version is
   * 8 or greater; any other Dbms gives false.
   */
  public static boolean useLenientFormatterForTemporalObjects(@NotNull DataGrid grid) {
    Dbms dbms = DataGridUtil.getDbms(grid);
    if (dbms != Dbms.MYSQL) {
      return dbms.isSqlite();
    }
    DbDataSource system = DataGridUtil.getDatabaseSystem(grid);
    LocalDataSource dataSource = DbImplUtil.getMaybeLocalDataSource(system);
    return dataSource != null && dataSource.getExactDriverVersion().isOrGreater(8);
  }

  @NotNull
  public static Date getBoundedValue(@NotNull Object value,
                                     @NotNull ModelIndex<DataConsumer.Column> column,
                                     @NotNull DataGrid grid) {
    Dbms dbms = DataGridUtil.getDbms(grid);
    // The column comes from the DATABASE_DATA model rather than the one with pending mutations.
    DataConsumer.Column gridColumn = grid.getDataModel(DataAccessType.DATABASE_DATA).getColumn(column);
    BoundaryValueResolver resolver = BoundaryValueResolver.getResolver(dbms, gridColumn);
    return resolver.bound(value);
  }

  @NotNull
  public static OffsetTime convert(@NotNull TimeZonedTime time) {
    return time.getValue();
  }

  @NotNull
  public static ZoneOffset getDefaultOffset() {
    return ZoneOffset.UTC;
  }

  @NotNull
  public static ZoneOffset getLocalTimeOffset() {
    // The offset is taken at the epoch rather than now, so a daylight-saving shift in effect today
    // does not change it.
    return ZonedDateTime.of(LocalDateTime.of(1970, 1, 1, 0, 0, 1), ZoneId.systemDefault()).getOffset();
  }

  @NotNull
  public static Date getDateFrom(@Nullable Object value, @NotNull DataGrid grid, @NotNull ModelIndex<DataConsumer.Column> column) {
    // Numeric text is tried before the column's timestamp format, so "0" means the epoch and
    // "2440588.5" a Julian day. Unparseable text, a non-Date parse result, null or an unknown type
    // all give getUtcDate().
    if (value instanceof String) {
      Date fromNumber = parseDateFromNumber((String)value);
      if (fromNumber != null) {
        return fromNumber;
      }
      DataConsumer.Column gridColumn = grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).getColumn(column);
      Formatter format = grid.getObjectFormatter().getTimestampFormat(gridColumn, DataGridUtil.getDbms(grid));
      try {
        Date res = ObjectUtils.tryCast(format.parse((String)value), Date.class);
        return ObjectUtils.notNull(res, getUtcDate());
      }
      catch (ParseException ignored) {
        return getUtcDate();
      }
    }
    // Double is tested before Number because it is also a Number: a Double is a Julian day, while
    // any other Number is epoch milliseconds.
    return value instanceof Double
           ? new Date(fromJulian((Double)value))
           : value instanceof Number
             ? new Date(((Number)value).longValue())
             : value instanceof Date
               ? (Date)value
               : getUtcDate();
  }

  /**
   * The Julian day number of 1970-01-01T00:00Z, which fromJulian subtracts.
   */
  private static final double START_JULIAN_DATE = 2440587.5d;
  private static final int MS_PER_DAY = 86400000;

  /**
   * Each java.time formatter pairs with a SimpleDateFormat below that has the same layout;
   * Locale.US keeps era text as AD/BC on both sides.
   */
  private static final DateTimeFormatter OFFSET_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss G ZZZ", Locale.US);
  private static final DateTimeFormatter LOCAL_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd G", Locale.US);
  private static final DateTimeFormatter LOCAL_DATE_FORMATTER_WITH_MILLI = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss G SSS", Locale.US);

  private static final DateFormat TIMESTAMP_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss G Z", Locale.US);
  private static final DateFormat TIMESTAMP_FORMATTER_WITH_MILLI = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss G SSS", Locale.US);
  private static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd G", Locale.US);
  private static final DateFormat SHORT_TIMESTAMP_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss G", Locale.US);

  /**
   * Equals the ERA value of ISO CE.
   */
  private static final int DEFAULT_ERA = 1;

  @NotNull
  public static synchronized OffsetDateTime fromTimestamp(@NotNull Timestamp timestamp) {
    // The formatters are shared and getUtcDate changes their zone, so each caller sets the zone
    // right before formatting or parsing, holding the class lock so that no other thread uses them
    // meanwhile.
    TIMESTAMP_FORMATTER.setTimeZone(getDefaultTimeZone());
    try {
      // The formatted text holds whole seconds only, so withNano restores the timestamp's full
      // fraction before shifting to the UTC offset.
      return OFFSET_DATE_TIME_FORMATTER.parse(TIMESTAMP_FORMATTER.format(timestamp), OffsetDateTime::from)
        .withNano(timestamp.getNanos())
        .withOffsetSameInstant(getDefaultOffset());
    }
    catch (DateTimeParseException e) {
      LOG.warn(e);
      // The fallback drops the era trick and reads the timestamp's wall-clock fields in the system
      // zone.
      return timestamp.toLocalDateTime().atZone(ZoneId.systemDefault()).toOffsetDateTime().withOffsetSameInstant(getDefaultOffset());
    }
  }

  @NotNull
  public static synchronized LocalDateTime fromDateToLocalDateTime(@NotNull Date date) {
    TIMESTAMP_FORMATTER_WITH_MILLI.setTimeZone(getDefaultTimeZone());
    try {
      // The SSS fields keep only milliseconds, so finer precision in the date is lost.
      return LOCAL_DATE_FORMATTER_WITH_MILLI.parse(TIMESTAMP_FORMATTER_WITH_MILLI.format(date), LocalDateTime::from);
    }
    catch (DateTimeParseException e) {
      LOG.warn(e);
      return LocalDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC).atOffset(getDefaultOffset()).toLocalDateTime();
    }
  }

  @NotNull
  public static synchronized LocalDate fromDate(@NotNull Date date) {
    DATE_FORMATTER.setTimeZone(getDefaultTimeZone());
    try {
      return LOCAL_DATE_FORMATTER.parse(DATE_FORMATTER.format(date), LocalDate::from);
    }
    catch (DateTimeParseException e) {
      LOG.warn(e);
      // A java.sql.Date can report its own local date; other Dates are read at UTC.
      return date instanceof java.sql.Date
             ? ((java.sql.Date)date).toLocalDate()
             : LocalDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC).atOffset(getDefaultOffset()).toLocalDate();
    }
  }

  @NotNull
  public static synchronized Timestamp fromOffsetDateTime(@NotNull OffsetDateTime offsetDateTime) {
    TIMESTAMP_FORMATTER.setTimeZone(getDefaultTimeZone());
    try {
      // The parsed Date carries milliseconds at most; setNanos then replaces the whole fraction
      // with the exact nanoseconds.
      Date date = (Date)TIMESTAMP_FORMATTER.parseObject(OFFSET_DATE_TIME_FORMATTER.format(offsetDateTime));
      Timestamp timestamp = new Timestamp(date.getTime());
      timestamp.setNanos(offsetDateTime.getNano());
      return timestamp;
    }
    catch (ParseException e) {
      LOG.warn(e);
      // The fallback treats the instant as system-zone wall-clock time, not the default zone used
      // above.
      return Timestamp.valueOf(offsetDateTime.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime());
    }
  }

  @NotNull
  public static synchronized Date fromLocalDateTime(@NotNull LocalDateTime dateTime) {
    TIMESTAMP_FORMATTER_WITH_MILLI.setTimeZone(getDefaultTimeZone());
    try {
      // The milli pattern truncates the nanoseconds of dateTime to milliseconds.
      return (Date)TIMESTAMP_FORMATTER_WITH_MILLI.parseObject(LOCAL_DATE_FORMATTER_WITH_MILLI.format(dateTime));
    }
    catch (ParseException e) {
      LOG.warn(e);
      return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }
  }

  @NotNull
  public static synchronized Date fromLocalDate(@NotNull LocalDate date) {
    DATE_FORMATTER.setTimeZone(getDefaultTimeZone());
    try {
      return (Date)DATE_FORMATTER.parseObject(LOCAL_DATE_FORMATTER.format(date));
    }
    catch (ParseException e) {
      LOG.warn(e);
      // The fallback uses start of day at UTC, which matches the default zone used above.
      return Date.from(date.atStartOfDay().toInstant(ZoneOffset.UTC));
    }
  }

  @NotNull
  public static TimeZone getDefaultTimeZone() {
    return JdbcNativeUtil.UTC;
  }

  @Nullable
  private static Date parseDateFromNumber(@NotNull String s) {
    try {
      // Integer text is epoch milliseconds ("1000" is one second after the epoch); other decimal
      // text is a Julian day; null tells the caller to try the column format.
      return new Date(Long.parseLong(s));
    }
    catch (NumberFormatException e) {
      try {
        return new Date(fromJulian(Double.parseDouble(s)));
      }
      catch (NumberFormatException ignored) {
      }
    }
    return null;
  }

  // Converts a Julian day number to epoch milliseconds.
  private static long fromJulian(final double julianDate) {
    // For example 2440588.5 gives (2440588.5 - 2440587.5) * 86400000 = 86400000 ms, one day after
    // the epoch; the cast truncates toward zero.
    return (long)((julianDate - START_JULIAN_DATE) * MS_PER_DAY);
  }

  // Current wall-clock time in the local zone, reinterpreted in the default zone.
  @NotNull
  private static synchronized Date getUtcDate() {
    Date date = new Date();
    // Formatting in the system zone and parsing in the default zone keeps the wall-clock fields:
    // 10:00 at +02:00 becomes 10:00 UTC. Milliseconds are dropped by the pattern.
    SHORT_TIMESTAMP_FORMATTER.setTimeZone(TimeZone.getDefault());
    String format = SHORT_TIMESTAMP_FORMATTER.format(date);
    // This also leaves the shared formatter in the default zone when the method returns.
    SHORT_TIMESTAMP_FORMATTER.setTimeZone(DataGridFormattersUtil.getDefaultTimeZone());
    try {
      return SHORT_TIMESTAMP_FORMATTER.parse(format);
    }
    catch (ParseException e) {
      LOG.warn(e);
      // On a parse failure the unshifted current time is returned.
      return date;
    }
  }
}
