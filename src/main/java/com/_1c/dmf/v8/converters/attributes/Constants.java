package com._1c.dmf.v8.converters.attributes;

/**
 * Constants shared by the attribute converters.
 */
public final class Constants {

	/**
	 * The null UUID in binary form: 16 zero bytes.
	 */
	public static final byte[] UUID_NULL_AS_BINARY = new byte[16];

	private Constants()
	{
	}
}
