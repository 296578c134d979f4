/*
 * Holds integer status codes: zero for success, then one value for each failure reason, such as a
 * missing key, lack of space or bad input.
 */
package com.g1a.CPEN431.A8.types;

public class ErrorCode {

	public static final int OKAY			= 0x00;
	public static final int NO_KEY 			= 0x01;
	public static final int NO_SPACE 		= 0x02;
	public static final int OVERLOAD 		= 0x03;
	public static final int KV_FAILURE		= 0x04;
	public static final int BAD_COMMAND 	= 0x05;
	public static final int BAD_KEY			= 0x06;
	public static final int BAD_VALUE		= 0x07;

}
