/*
 * Search conditions kept in public int fields without accessors; every field starts at 0.
 */
package com.lorsanor.domain;

/**
 * Search conditions. Age and height are ranges; location is a province code, 0 for anywhere;
 * marriage and income are array indexes, 0 for unset.
 */
public class QueryParams {

	public int ageFrom;
	public int ageTo;
	public int location;
	public int heightFrom;
	public int heightTo;
	public int marriage;
	public int income;

}
