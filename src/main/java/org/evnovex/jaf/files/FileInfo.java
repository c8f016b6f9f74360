/*
 * An immutable, serializable record of a file's name, size and last-modified local time.
 */
package org.evnovex.jaf.files;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.joda.time.LocalDateTime;

public class FileInfo
	implements Serializable
{
	private static final long serialVersionUID = 4271535925670550774L;
	private final String name;
	private final long size;
	private final LocalDateTime lastModified;

	/**
	 * Rejects a null or empty name, a negative size and a null time with IllegalArgumentException,
	 * so every instance built here has a non-empty name and a timestamp.
	 */
	public FileInfo(final String name, final long size, final LocalDateTime lastModified)
	{
		Validate.isTrue(!StringUtils.isEmpty(name));
		Validate.isTrue(size >= 0L);
		Validate.notNull(lastModified);

		this.name = name;
		this.size = size;
		this.lastModified = lastModified;
	}

	public final String getName()
	{
		return name;
	}

	public final long getSize()
	{
		return size;
	}

	public final LocalDateTime getLastModified()
	{
		return lastModified;
	}
}
