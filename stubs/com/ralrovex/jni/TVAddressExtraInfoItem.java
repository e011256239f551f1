package com.ralrovex.jni;

/**
 * Stand-in for the native engine's hit location (the engine is not in this project): county,
 * projected position in metres, rank and house number of one place where a name is found.
 */
public class TVAddressExtraInfoItem {
	public int countyNumber;
	public int x;
	public int y;
	public int priority;
	public int streetNumber;
}
