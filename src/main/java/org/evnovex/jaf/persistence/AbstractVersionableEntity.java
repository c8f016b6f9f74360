package org.evnovex.jaf.persistence;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Common implementation for entity which simplifies most of routine
 * implementation where needed only entity identity in exactly specified type
 * and existing or introduced version field.
 * 
 */
public abstract class AbstractVersionableEntity<ID extends Serializable> extends AbstractEntity<ID> implements Versionable {
	private static final long serialVersionUID = -2016722970901915560L;

	private static final char TEXTUAL_VERSION_DELIMITER = '.';

	@Override
	public final String getTextualVersion() {
		// Millis and nanos joined by the delimiter, with the nanos not zero-padded: a time of 1000
		// ms with 5 nanos gives "1000.5". Null when there is no version.
		final Timestamp version = getVersion();
		return (version != null) ? String.valueOf(version.getTime()) + TEXTUAL_VERSION_DELIMITER + String.valueOf(version.getNanos()) : null;
	}

	public abstract void setVersion(Timestamp version);
}
