package org.evnovex.jaf.persistence;

import java.sql.Timestamp;

/**
 * Interface for versionable objects.
 * 
 */
public interface Versionable {

	/**
	 * Returns the version timestamp of the versioned object.
	 * 
	 * @return Version timestamp.
	 */
	public Timestamp getVersion();

	/**
	 * Returns the version timestamp of the versioned object in a human readable
	 * string format.
	 * 
	 * @return Version timestamp in human readable format.
	 */
	public String getTextualVersion();
}
