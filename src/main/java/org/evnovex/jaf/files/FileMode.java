/*
 * Chooses whether FileManager.open gives a ticket for reading or writing.
 */
package org.evnovex.jaf.files;

public enum FileMode
{
	READ,
	WRITE
}
