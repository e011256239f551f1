/*
 * A plain mutable row for one search result, filled by ResultAdapter and read by SearchDialog.
 */
package com.ralrovex.common;

public class ResultItem {
	public String streetName = "";
	public String cityName = "";
	public int houseNumber;
	public int countyNumber;
	public int coordX;
	public int coordY;
	public boolean fullMatch;
	public int priority;
	public int type;
}
