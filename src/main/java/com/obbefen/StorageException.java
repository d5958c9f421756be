/*
 * Checked exception carrying a message about storage that is not available.
 */
package com.obbefen;

/** The app's files could not be read or written. */
public class StorageException extends Exception
{
	private static final long serialVersionUID = 1L;

	public StorageException(String message)
	{
		super(message);
	}
}
