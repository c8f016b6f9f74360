package org.evnovex.jaf.persistence;

import java.sql.Timestamp;

/**
 * Versionable integer entity that holds its id and version itself, under the property names
 * "id" and "version".
 */
public abstract class AbstractBaseVersionableEntityInteger extends AbstractVersionableEntityInteger {
	private static final long serialVersionUID = -4604163716457917236L;

	/**
	 * Both fields start as null and change only through the setters.
	 */
	private Integer id;

	private Timestamp version;

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	@Override
	public Timestamp getVersion() {
		return version;
	}

	@Override
	public void setVersion(Timestamp version) {
		this.version = version;
	}
}
