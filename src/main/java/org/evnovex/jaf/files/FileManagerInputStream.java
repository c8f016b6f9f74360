/*
 * A deprecated InputStream with no source, whose read always returns zero.
 */
package org.evnovex.jaf.files;

import java.io.IOException;
import java.io.InputStream;

@Deprecated
public class FileManagerInputStream
	extends InputStream
{
	@Override
	public int read() throws IOException
	{
		return 0;
	}
}
