/*
 * Defines the integer command codes and two range checks, one telling whether a code is a storage
 * operation and one telling whether it is an accepted command.
 */
package com.g1a.CPEN431.A8.types;

public class Command {

	public static final int PUT						= 1;
	public static final int GET						= 2;
	public static final int REMOVE 					= 3;
	public static final int SHUTDOWN				= 4;
	public static final int WIPEOUT					= 5;
	public static final int IS_ALIVE				= 6;
	public static final int GET_PID					= 7;
	public static final int GET_MEMBERSHIP_COUNT	= 8;
	public static final int HEARTBEAT				= 0x14;
	
	/**
	 * Counts codes 1 to 3 (put, get, remove) and wipeout as storage; shutdown and the later codes
	 * do not count.
	 */
	public static boolean isStore(int command) {
		return (command > 0 && command <= 3) || (command == WIPEOUT);
	}
	
	/**
	 * Accepts 1 through 8 and 0x20 through 0x21, so 0 and 9 both fail.
	 */
	public static boolean isValid(int command) {
		return (command > 0 && command < 9) || (command >= 0x20 && command <= 0x21);
	}
}
