/*
 * Holds the SQL Server connection settings and display options as static values, filled from the
 * local settings table, and builds a jTDS JDBC connection string from them.
 */
package com.branoza.fiyatgor;

public class Sabitler {
    public static String SERVER = "";
    public static String USERNAME = "";
    public static String PASSWORD = "";
    public static String DBNAME = "";
    public static boolean DOVIZLI_FIYATLAR;
    public static boolean KAMERA_OTOMATIK_KAPANSIN;
    public String conString(){
        return "jdbc:jtds:sqlserver://" + SERVER + ";databaseName=" + DBNAME + ";user=" + USERNAME + ";password=" + PASSWORD;
    }
}
