package org.evnovex.jaf.files;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

/**
 * Opaque immutable ticket of an opened file or transfer in a {@link FileManager}.
 */
public final class FileTicket implements Serializable {
	private static final long serialVersionUID = -3205716958224651493L;

	private final String id;

	public FileTicket(String id) {
		// A null or empty id is refused, so equals and hashCode can use id without a null check.
		Validate.notEmpty(id);
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		return (this == obj) || ((obj instanceof FileTicket) && id.equals(((FileTicket) obj).id));
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
