/*
 * Checked exception that carries only a message string.
 */
package com.cyvotor.igo.javaclient;

class ImproperContent extends Exception
{
	public ImproperContent(final String info)
	{
		super(info);
	}
}
