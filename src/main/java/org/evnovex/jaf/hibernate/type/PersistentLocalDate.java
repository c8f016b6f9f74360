package org.evnovex.jaf.hibernate.type;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.hibernate.type.StandardBasicTypes;
import org.joda.time.LocalDate;

/**
 * Reads the column as a SQL date and maps a null column to null.
 */
public class PersistentLocalDate extends org.joda.time.contrib.hibernate.PersistentLocalDate {

  private static final long serialVersionUID = -5192629773535902685L;

  public Object nullSafeGet(ResultSet resultSet, String name) throws SQLException {

    // Read through Hibernate's DATE type, so the column is taken as a SQL date.
    Date date = (Date) StandardBasicTypes.DATE.nullSafeGet(resultSet, name);
    if (date == null) {
      return null;
    }
    // Only the year, month and day fields of the read value are used.
    return LocalDate.fromDateFields(date);
  }
}
