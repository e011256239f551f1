package com.ralrovex.jni;

import java.util.ArrayList;

/**
 * Stand-in for the native engine's address hit (the engine is not in this project): one name of
 * one index kind, with the places it is found at.
 */
public class TVAddressItem {
	public int type;
	/** The name, cp1252 encoded. */
	public byte[] streetName;
	public boolean fullMatch;
	public int searchedStreetNumber;
	public ArrayList<TVAddressExtraInfoItem> extraInfo = new ArrayList<TVAddressExtraInfoItem>();
}
