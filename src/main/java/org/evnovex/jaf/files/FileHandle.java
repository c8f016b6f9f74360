/*
 * Value-type handle for a file in a FileManager: a non-empty string id that alone decides
 * equality, hash code and string form.
 */
package org.evnovex.jaf.files;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

/**
 * Opaque immutable identifier of a file bound in a {@link FileManager}.
 */
public final class FileHandle implements Serializable {
	private static final long serialVersionUID = 5861385340517436151L;

	private final String id;

	public FileHandle(String id) {
		// Validate.notEmpty rejects null and "" with IllegalArgumentException, so id is never null
		// and equals and hashCode use it without a check.
		Validate.notEmpty(id);
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		return (this == obj) || ((obj instanceof FileHandle) && id.equals(((FileHandle) obj).id));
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
