/*
 * Talks to a SQL Server database over the jTDS JDBC driver, using the connection string from
 * Sabitler each time a connection is opened. Each read opens a new connection and stores it in the
 * shared static con. It hands back a statement or a live result set whose connection stays open
 * until kapat closes it through the statement. kaydet writes a list of row maps in one transaction
 * on its own connection, building INSERT, UPDATE or DELETE text from each map and filling in
 * values by the column types read from INFORMATION_SCHEMA. StrictMode is relaxed in each connect
 * method so network access can run on the calling thread.
 */
package com.branoza.fiyatgor;

import android.content.Context;
import android.os.StrictMode;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataLayer {
    /**
     * Shared by every instance and overwritten by each baglanti_varmi, baglan and baglanProcedure
     * call, so it holds the most recently opened connection; dataOkupProcedure reads it right
     * after baglanProcedure sets it.
     */
    public static Connection con;
    public static String conString;
    public  Genel G;
    /**
     * Extra SQL statements that kaydet runs after all row maps, inside the same transaction. Any
     * FOREGEN_KEY text in them becomes the first map's ID, and the list is emptied once they have
     * run.
     */
    public  ArrayList<String> Ek_sorgular;

    public DataLayer(){
        G = new Genel();
        Ek_sorgular = new ArrayList<String>();
    }
    
    public boolean baglanti_varmi()
    {
    	   // permitAll lets the following network calls run even on the main thread, where Android
    	   // otherwise throws NetworkOnMainThreadException.
    	   StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    	   StrictMode.setThreadPolicy(policy);
		try {
			conString = new Sabitler().conString();
			try {
				// Loading the jTDS driver class registers it with DriverManager, which
				// getConnection needs to resolve the connection string.
				Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			} catch (InstantiationException err) {
				hata(err.getMessage().toString(), "1:" + R.string.sql_hata_1);
				return false;
	        } catch (IllegalAccessException err) {
	            hata(err.getMessage().toString(), "2:" + R.string.sql_hata_2);
				return false;
	        }
		} catch (ClassNotFoundException err)
    	{
		     hata(err.getMessage().toString(), "3:" + R.string.sql_hata_3);
			return false;
		}

	    try {
	    	// A statement is created only to prove the connection works; the connection is closed
	    	// right away, so con is left holding a closed connection.
	    	con = DriverManager.getConnection(conString);
			con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			con.close();
        } catch (SQLException err) {
        	 hata(err.getMessage().toString(), "4:" + R.string.sql_hata_4);
        	return false;
        }
    	return true;    	
    }
    
    /**
     * Returns a scroll-insensitive statement on a fresh connection: "O" gives a read-only one and
     * any other value an updatable one. The caller owns that connection and releases it with
     * kapat. Null means loading the driver or connecting failed.
     */
    public Statement baglan(String okuma_yazma)
    {
 	   StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
 	   StrictMode.setThreadPolicy(policy);
		try {
			conString = new Sabitler().conString();
			try {
				Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			} catch (InstantiationException err) {
				hata(err.getMessage().toString(), "1:" + R.string.sql_hata_1);
				return null;
	        } catch (IllegalAccessException err) {
	            hata(err.getMessage().toString(), "2:" + R.string.sql_hata_2);
				return null;
	        }
		} catch (ClassNotFoundException err)
    	{
		     hata(err.getMessage().toString(), "3:" + R.string.sql_hata_3);
             return null;
		}

	   try
	    {
		   con = DriverManager.getConnection(conString);
		   Statement  stmt;
		   if (okuma_yazma.equals("O"))
			   stmt = con.createStatement (ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY); // veri okuma
		   else
			  	stmt = con.createStatement (ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE); //veri okuma yazma
		   return stmt;
       }catch (SQLException err)
           {
                 hata(err.getMessage().toString(), "4:" + R.string.sql_hata_4);
                return null;
           }
    }

    /**
     * Prepares a parameterless call to the named procedure on a new connection left in con; a
     * SQLException returns null without going through hata.
     */
    private CallableStatement baglanProcedure(String procerureAdi)
    {
 	   StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
 	   StrictMode.setThreadPolicy(policy);
		try {
			conString = new Sabitler().conString();
			try {
				Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			} catch (InstantiationException err) {
				hata(err.getMessage().toString(), "5:" + R.string.sql_hata_5);
				return null;
	        } catch (IllegalAccessException err) {
	            hata(err.getMessage().toString(), "6:" + R.string.sql_hata_2);
				return null;
	        }
		} catch (ClassNotFoundException err)
    	{
		     hata(err.getMessage().toString(), "7:" + R.string.sql_hata_3);
             return null;
		}

	   try
	    {
		    con = DriverManager.getConnection(conString);
		    CallableStatement stmt = con.prepareCall("{ call "+procerureAdi+"}",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY); 
		    return stmt;
       }catch (SQLException err)
           {
                 return null;
           }
    }

    /*KAYTDETMEK İÇİN*/
    private Connection kayit_Connection_ver()
    {
        // Returns a connection not stored in con, so kaydet can run its own transaction on it and
        // close it itself; null on any driver or connection failure.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            conString = new Sabitler().conString();
            try {
                Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            } catch (InstantiationException err) {
                hata(err.getMessage().toString(), "19:" + R.string.sql_hata_1);
                return null;
            } catch (IllegalAccessException err) {
                hata(err.getMessage().toString(), "20:" + R.string.sql_hata_2);
                return null;
            }
        } catch (ClassNotFoundException err)
        {
            hata(err.getMessage().toString(), "21:" + R.string.sql_hata_3);
            return null;
        }
        try {
            return DriverManager.getConnection(conString);
        } catch (SQLException err) {
            hata(err.getMessage().toString(), "22:" + R.string.sql_hata_6);
            return null;
        }
    }

    /**
     * Asks the SEQUENS_VER_POS procedure for the next ID of the given table, passing KOD_PC as 0,
     * and returns the ID column of the last row read. Any failure yields an empty string. It runs
     * on its own connection, outside the transaction of kaydet.
     */
    private String Degerver_SEQUNCES(String TABLO)
    {
        String Deger = "";
        try {
            Map<String, String> PRMT = new HashMap<String, String>();
            PRMT.put("TABLO", TABLO);
            PRMT.put("KOD_PC", "0"); //PC KOD
            ResultSet rs = dataOkupProcedure("SEQUENS_VER_POS", PRMT);
            if (!rs.equals(null)) {
                while (rs.next()) {
                    Deger = rs.getString("ID");
                }
                // Closes the procedure's connection, which dataOkupProcedure leaves open for
                // reading.
                kapat(rs.getStatement());
            }
        } catch (Throwable sqle) {

        }
        return Deger;
    }

    /**
     * Exact, case-sensitive match on DATA_TYPE names; any other name, such as a character or date
     * type, returns false, so kaydet writes that value quoted.
     */
    private boolean tip_sayisalmi(String gelen)
    {
        switch (gelen) {
            case "bigint":
                return true;
            case "tinyint":
                return true;
            case "smallInt":
                return true;
            case "bit":
                return true;
            case "int":
                return true;
            case "real":
                return true;
            case "float":
                return true;
            case "money":
                return true;
            case "decimal":
                return true;
            default:
                return false;
        }
    }

     /**
      * Runs a query on a read-only, scrollable statement and returns the open result set; the
      * caller closes its connection with kapat(rs.getStatement()). Null comes back when no
      * statement could be made or the query failed, and after a failure the connection is closed
      * here.
      */
     public ResultSet dataOkuSQL(String SQL)
    {
    	Statement stmt = null;
    	try
    	{
        	stmt = baglan("O");
        	if(stmt!=null)
               return stmt.executeQuery(SQL);
        	else
        	{
        		hata("", "9:" + R.string.sql_hata_9);
            }
        }catch (Exception err)
        {
        	hata(err.getMessage().toString(), "10:" + R.string.sql_hata_10);
        	kapat(stmt);
        }
    	return null;
    }

    /**
     * Executes one statement on an updatable statement and closes its connection in every case;
     * true only when execute returned without an exception.
     */
    public Boolean kaydet_Satir(Context context, String SQL)
    {
        Statement stmt = null;
        try {
            stmt = baglan("Y");
            if (stmt != null) {
                stmt.execute(SQL);
            } else {
                hata("", "13:" + R.string.sql_hata_9);
                return false;
            }
        } catch (Exception err) {
            hata(err.getMessage().toString() , "14:" + R.string.sql_hata_10);
            return false;
        } finally {
            kapat(stmt);
        }
        return true;
    }

    /**
     * Returns the first column of the first row as text. It returns an empty string when there is
     * no statement, the query or read fails, or no row comes back, and null when that column is
     * SQL NULL.
     */
    public String degerVer(Context context, String SQL)
    {
        String Deger="";
    	ResultSet rs=null;
    	Statement stmt = null;
    	try
    	{

        	stmt = baglan("O");
        	if(stmt!=null)
               rs = stmt.executeQuery(SQL);
        	else
        	{
        		hata("", "15:" + R.string.sql_hata_9);
                return "";
             }
        }catch (Exception err)
        {
        	hata(err.getMessage().toString(), "16:" + R.string.sql_hata_9);
        	kapat(stmt);
        	return "";
        }

        try {
            if (rs.next()) {
                Deger = rs.getString(1);
            }
        } catch (Exception err) {
            return "";
        } finally {
            kapat(stmt);
        }
        return Deger;
    }

    public ResultSet dataOkupProcedure(String procerureAdi, Map<String, String> PRMT)
    {
    	CallableStatement stmt = null;
    	try
    	{
        	// This parameterless statement only proves a connection opened; the real call is
        	// prepared again below on the same connection through con.
        	stmt = baglanProcedure(procerureAdi);
        	if (stmt != null) {
                // Builds the call text from the map keys, so procedure P with keys A and B gives
                // P(?A,?B) in HashMap iteration order. Both loops walk the same map, and setString
                // binds by parameter name, so names and values stay paired.
                String prmParametreleri = procerureAdi + "(";
                int i = 0;
                for (Map.Entry<String, String> entry : PRMT.entrySet()) {
                    if (i == 0)
                        prmParametreleri += "?" + entry.getKey();
                    else
                        prmParametreleri += ",?" + entry.getKey();
                    i += 1;
                }
                prmParametreleri += ")";
                CallableStatement newstmt = con.prepareCall("{ call " + prmParametreleri + "}");
                for (Map.Entry<String, String> entry : PRMT.entrySet()) {
                    newstmt.setString(entry.getKey(), entry.getValue());
                }

                if (stmt != null) {
                    // The result set stays open with its connection; callers close it through
                    // kapat(rs.getStatement()).
                    return  newstmt.executeQuery();
                }
                else {
                    hata("", "17:" + R.string.sql_hata_11);
                    return null;
                }

             }else
              {
                hata("18.1:" + R.string.sql_hata_12,"");
                return null;
              }

        }catch (Exception err)
        {
        	hata( err.getMessage().toString(), "18.2:" + R.string.sql_hata_10);
        	kapat(stmt);
        	return null;
        }

    }

    /**
     * Writes each row map in order inside one transaction and returns the first map's ID as text.
     * It returns "E" when no connection is available or any step throws, and a throw rolls the
     * transaction back. Each map needs TABLO and IS: IS "S" means insert or update, and any other
     * value means delete, which also needs ALAN naming the column to match.
     */
    public String kaydet(ArrayList<Map<String, String>> sql_dizisi)
    {
        String SQL = "";
        Integer SAY =0, AO=0;
        String GCL_LANG = "", PRM="";
        Long FID = 0L;
        Connection con2 = null;
        try {
            con2 = kayit_Connection_ver();
            if (con2 != null) {
                con2.setAutoCommit(false);
                for (Map<String, String> tablo : sql_dizisi) {

                    if (tablo.get("IS").equals("S")) //ins.upt
                    {
                        // An ID of "0", empty or numerically zero marks a new row, and the empty
                        // check comes before Long.valueOf so an empty ID is never parsed. The new
                        // ID comes from Degerver_SEQUNCES.
                        if (tablo.get("ID").equals("0") || tablo.get("ID").equals("") || Long.valueOf(tablo.get("ID")) == 0) {
                            tablo.remove("ID");  //eski id değeri bu işlemden sonra iptal edilecek
                            tablo.put("ID", Degerver_SEQUNCES(tablo.get("TABLO").toString()));  // INSERT işlemine göre yeni id listeye takılıyor.
                            // FID keeps the first map's ID, so later maps can refer to it through
                            // the value FOREGEN_KEY.
                            if (SAY == 0)
                                FID = Long.valueOf(tablo.get("ID")); //tabloya baskı tablo id si =FOREGEN_KEY
                            SQL = "INSERT INTO " + tablo.get("TABLO") + "(";
                            PRM = " VALUES (";
                            for (Map.Entry<String, String> row : tablo.entrySet()) {
                                if (!row.getKey().equals("IS") && !row.getKey().equals("TABLO")) {
                                    SQL += row.getKey() + ",";
                                    PRM += "@" + row.getKey() + "@,";
                                }
                            }
                            // The substrings drop the trailing comma of the column list and the
                            // leading space and trailing comma of PRM. For example, keys ID and AD
                            // on table STOK give INSERT INTO STOK(ID,AD)VALUES (@ID@,@AD@), with
                            // key order following the map.
                            SQL = SQL.substring(0, SQL.length() - 1) + ")" + PRM.substring(1, PRM.length() - 1) + ")";
                        } else {
                            if (SAY == 0)
                                FID = Long.valueOf(tablo.get("ID"));
                            SQL = "UPDATE " + tablo.get("TABLO").toString() + " SET ";
                            for (Map.Entry<String, String> row : tablo.entrySet()) {
                                if (!row.getKey().equals("IS") && !row.getKey().equals("TABLO"))
                                    SQL += row.getKey() + "=@" + row.getKey() + "@,";
                            }
                            // ID itself is also in the SET list, set to its own value, e.g. UPDATE
                            // STOK SET ID=@ID@,AD=@AD@ WHERE ID=@ID@.
                            SQL = SQL.substring(0, SQL.length() - 1) + " WHERE ID=@ID@";
                        }
                    } else //sil
                    {
                        // For deletes, the map's ID value is matched against the column named by
                        // ALAN.
                        SQL = "DELETE FROM " + tablo.get("TABLO").toString() + " WHERE " + tablo.get("ALAN").toString() + "=@ID@";
                    }
                    AO = 0;
                    PRM = tablo.get("TABLO");
                    if (Genel.KIM_NERDE.get(PRM) != null)
                        AO = Integer.parseInt(Genel.KIM_NERDE.get(PRM));
                    Genel.KIM_NERDE.clear();
                    Genel.KIM_ICERIK.clear();
                    // The table name is escaped with sqlMetin. This query runs on a separate read
                    // connection, outside con2's transaction, and its result set must be
                    // scrollable because beforeFirst rewinds it below.
                    ResultSet rs = dataOkuSQL("SELECT COLUMN_NAME,ISNULL(CHARACTER_MAXIMUM_LENGTH,0) AS COLUM_SIZE ,DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS  WHERE TABLE_NAME ='" + sqlMetin(tablo.get("TABLO")) + "'");
                    Integer NID = Genel.KIM_NERDE.size() + 1;
                    Genel.KIM_NERDE.put(tablo.get("TABLO"), NID.toString());
                    Genel.KIM_ICERIK.add(rs);
                    if (!rs.equals(null)) {
                        rs.beforeFirst();
                        while (rs.next()) {
                            String Alan_adi = rs.getString("COLUMN_NAME").toString();
                            Integer Alan_char_uzunluk = rs.getInt("COLUM_SIZE");
                            String Alan_tip = rs.getString("DATA_TYPE").toString();
                            // Only the placeholders of keys that name a column of the table are
                            // replaced. Every key other than IS and TABLO therefore needs a column
                            // with the same name and case.
                            if (tablo.containsKey(Alan_adi)) {
                                GCL_LANG = "";
                                if (!tablo.get(Alan_adi).equals(null))
                                    GCL_LANG = tablo.get(Alan_adi);

                                // The literal value FOREGEN_KEY is replaced by the first map's ID,
                                // which links later rows to the row written first.
                                if (GCL_LANG.equals("FOREGEN_KEY"))
                                    GCL_LANG = FID.toString();

                                // Bit columns take only "True" or "1" as true; anything else,
                                // including "true", becomes 0.
                                if (Alan_tip.equals("bit")) {
                                    if (GCL_LANG.equals("True") || GCL_LANG.equals("1"))
                                        GCL_LANG = "1";
                                    else
                                        GCL_LANG = "0";
                                }
                                // Numeric values go in unquoted, and anything IsNumeric rejects,
                                // such as "" or "1,5", is written as 0.
                                if (tip_sayisalmi(Alan_tip)) {
                                    if (!G.IsNumeric(GCL_LANG))
                                        GCL_LANG = "0";

                                    SQL = SQL.replace("@" + Alan_adi + "@", GCL_LANG);
                                } else {
                                    // COLUM_SIZE is 0 for types without a length, so truncation
                                    // happens only for a positive limit. For example, limit 5 and
                                    // O'Brien give O'Bri, written as 'O''Bri'. Date and datetime
                                    // values are quoted without truncation.
                                    if (!Alan_tip.equals("date") && !Alan_tip.equals("datetime") && G.IsNumeric(Alan_char_uzunluk.toString())) {
                                        if (GCL_LANG.length() > Alan_char_uzunluk && Alan_char_uzunluk > 0)
                                            GCL_LANG = GCL_LANG.substring(0, Alan_char_uzunluk);

                                        SQL = SQL.replace("@" + Alan_adi + "@", "'" + sqlMetin(GCL_LANG) + "'");
                                    } else
                                        SQL = SQL.replace("@" + Alan_adi + "@", "'" + sqlMetin(GCL_LANG) + "'");
                                }
                                SQL = SQL.replace("@" + Alan_adi + "@", GCL_LANG); // null olarak güncelleme yapılmşmı onu degiştir.
                            }
                        }
                        kapat(rs.getStatement());
                        // Each statement runs on con2 with auto-commit off, so nothing is
                        // committed until con2.commit below.
                        Statement stmt2 = con2.createStatement();
                        if (stmt2 != null)
                            stmt2.execute(SQL);
                    }
                    SAY++;
                }
                if (Ek_sorgular.size() > 0) {
                    for (String sorgu : Ek_sorgular) {
                        Statement stmt3 = con2.createStatement();
                        if (stmt3 != null && sorgu.trim().length() > 0)
                            stmt3.execute(sorgu.replace("FOREGEN_KEY", FID.toString()));
                    }
                    Ek_sorgular.clear();
                }
                con2.commit();
                con2.close();
                return FID.toString();
            } else {
                hata("23.1:" + R.string.sql_hata_12, "");
                return "E";
            }
        }
        catch (Exception err)
        {
            // Rollback undoes every statement run on con2, and a failure while rolling back or
            // closing is ignored so "E" is still returned.
            try {
                if (con2 != null) {
                    con2.rollback();
                    con2.close();
                }
            } catch (SQLException e) {
            }
        	hata(err.getMessage().toString(), "23.2:" + R.string.sql_hata_8);
        	return "E";
        }
    }

    private void hata(String mesaj, String hataKodu) {

    }

    /** Closes the connection that baglan or baglanProcedure opened for stmt. */
    private static void kapat(Statement stmt) {
        // Closing the connection also releases the statement and any result set opened on it; a
        // null statement is ignored.
        try {
            if (stmt != null)
                stmt.getConnection().close();
        } catch (SQLException err) {
        }
    }

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal, e.g. O'Brien becomes
     * O''Brien; a null argument throws.
     */
    private static String sqlMetin(String deger) {
        return deger.replace("'", "''");
    }


}
