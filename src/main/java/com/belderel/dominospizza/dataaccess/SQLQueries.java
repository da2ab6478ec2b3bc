/*
 * SQL strings for a local database, used for its timestamp and case-insensitive lists of cities
 * and streets.
 */
package com.belderel.dominospizza.dataaccess;

/**
 * Container for SQL queries.
 */
public class SQLQueries {

	public static final String DB_TIMESTAMP = "SELECT Timestamp FROM Database";

	/**
	 * The ? binds a city; grouping by UPPER merges streets that differ only in letter case.
	 */
	public static final String GET_STREETS_BY_CITY ="SELECT UPPER(Street) AS Street FROM Address WHERE UPPER(City) = UPPER(?) GROUP BY UPPER(Street)";

	public static final String ALL_STREETS ="SELECT UPPER(Street) AS Street FROM Address GROUP BY UPPER(Street)";

	public static final String ALL_CITIES = "SELECT UPPER(City) AS City FROM Address GROUP BY UPPER(City)";
}
