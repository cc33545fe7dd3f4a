/*
 * Tests DataLayer against SqlServerStandIn, and Genel's formatting and number rules. The static
 * Sabitler fields are pointed at the server once before the class; setUp repeats this for SERVER
 * before each test. tablolariYap makes two tables through kaydet_Satir. The tests write through
 * kaydet_Satir and kaydet and read back through degerVer, which gives each value as text. The last
 * test shows the failure results: kaydet gives "E", kaydet_Satir gives false and degerVer gives an
 * empty string.
 */
package com.branoza.fiyatgor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** DataLayer's calls against the ERP database (the SQL Server stand-in), and Genel's rules. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    final Context c = RuntimeEnvironment.getApplication();
    final DataLayer d = new DataLayer();

    @BeforeClass
    public static void tablolariYap() throws Exception {
        // DataLayer takes where to connect from these statics, so they must be set before the
        // first DataLayer call.
        Sabitler.SERVER = Ekran.sunucu().address();
        Sabitler.USERNAME = "sa";
        Sabitler.PASSWORD = "Gizli1";
        Sabitler.DBNAME = "ERP";
        DataLayer d = new DataLayer();
        // AD holds at most 5 characters and TUTAR keeps two decimal places; the tests below check
        // both limits.
        d.kaydet_Satir(null, "CREATE TABLE FIS (ID INT PRIMARY KEY, AD NVARCHAR(5), TUTAR DECIMAL(18, 2), AKTIF BIT)");
        d.kaydet_Satir(null, "CREATE TABLE FIS_SATIR (ID INT PRIMARY KEY, FIS INT, MIKTAR INT)");
    }

    @Before
    public void setUp() throws Exception {
        // Puts SERVER back because kaydetHatadaEDonerVeHicbirSeyYazmaz points it at a port with no
        // server.
        Sabitler.SERVER = Ekran.sunucu().address();
    }

    /**
     * Pairs the arguments as key, value, key, value, and so on; an odd count throws
     * ArrayIndexOutOfBoundsException when the last key is read.
     */
    private static Map<String, String> satir(String... anahtarDeger) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < anahtarDeger.length; i += 2) m.put(anahtarDeger[i], anahtarDeger[i + 1]);
        return m;
    }

    @Test
    public void kaydetSatirYazarHataliKomuttaYanlisDoner() {
        assertTrue(d.kaydet_Satir(c, "INSERT INTO FIS (ID, AD, TUTAR) VALUES (900, 'a', 1.5)"));
        // DECIMAL(18, 2) keeps two places, so 1.5 is read back as the text 1.50.
        assertEquals("1.50", d.degerVer(c, "SELECT TUTAR FROM FIS WHERE ID = 900"));
        // A failing statement is expected to give false, not to throw.
        assertFalse(d.kaydet_Satir(c, "INSERT INTO OLMAYAN_TABLO VALUES (1)"));
    }

    @Test
    public void prosedurHerCagridaYeniIdVerir() throws Exception {
        // Each call for TABLO SAYAC is expected to step that table's counter by one, so the two
        // IDs differ by exactly 1 whatever ran before.
        ResultSet ilk = d.dataOkupProcedure("SEQUENS_VER_POS", satir("TABLO", "SAYAC", "KOD_PC", "0"));
        assertTrue(ilk.next());
        ResultSet ikinci = d.dataOkupProcedure("SEQUENS_VER_POS", satir("TABLO", "SAYAC", "KOD_PC", "0"));
        assertTrue(ikinci.next());
        assertEquals(ilk.getLong("ID") + 1, ikinci.getLong("ID"));
    }

    @Test
    public void kaydetBaslikVeSatirlariTekIslemdeYazar() {
        d.kaydet_Satir(c, "INSERT INTO FIS_SATIR VALUES (100, 0, 1), (101, 0, 1)");
        ArrayList<Map<String, String>> liste = new ArrayList<>();
        // ID 0 asks kaydet for a new id, which it returns. "on" is expected to be stored as 0.00
        // and "True" as 1.
        liste.add(satir("IS", "S", "TABLO", "FIS", "ID", "0", "AD", "Kalemler", "TUTAR", "on", "AKTIF", "True"));
        liste.add(satir("IS", "S", "TABLO", "FIS_SATIR", "ID", new String(), "FIS", "FOREGEN_KEY", "MIKTAR", "3")); // an empty id typed in
        liste.add(satir("IS", "S", "TABLO", "FIS_SATIR", "ID", "100", "FIS", "0", "MIKTAR", "7"));
        liste.add(satir("IS", "D", "TABLO", "FIS_SATIR", "ALAN", "ID", "ID", "101"));
        d.Ek_sorgular.add("UPDATE FIS_SATIR SET MIKTAR = MIKTAR + 1 WHERE FIS = FOREGEN_KEY");
        String id = d.kaydet(liste);

        // AD is NVARCHAR(5), so 'Kalemler' is expected to be stored as 'Kalem'.
        assertEquals(id, d.degerVer(c, "SELECT ID FROM FIS WHERE AD = 'Kalem'"));
        assertEquals("0.00", d.degerVer(c, "SELECT TUTAR FROM FIS WHERE ID = " + id));
        assertEquals("1", d.degerVer(c, "SELECT AKTIF FROM FIS WHERE ID = " + id));
        // 3 typed, plus 1 from the Ek_sorgular UPDATE once FOREGEN_KEY stands for the new header
        // id, gives 4. Row 100 keeps FIS 0, so the UPDATE leaves its 7.
        assertEquals("4", d.degerVer(c, "SELECT MIKTAR FROM FIS_SATIR WHERE FIS = " + id));
        assertEquals("7", d.degerVer(c, "SELECT MIKTAR FROM FIS_SATIR WHERE ID = 100"));
        assertEquals("0", d.degerVer(c, "SELECT COUNT(*) FROM FIS_SATIR WHERE ID = 101"));
        assertTrue(d.Ek_sorgular.isEmpty());
    }

    @Test
    public void kaydetHatadaEDonerVeHicbirSeyYazmaz() throws Exception {
        String oturumlar = d.degerVer(c, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
        ArrayList<Map<String, String>> liste = new ArrayList<>();
        liste.add(satir("IS", "S", "TABLO", "FIS", "ID", "0", "AD", "Yarim", "TUTAR", "1"));
        liste.add(satir("IS", "S", "TABLO", "OLMAYAN_TABLO", "ID", "0", "AD", "x"));
        // The first row would be written if it stood alone. The "E" result and the missing 'Yarim'
        // row show that one failing row undoes the whole list.
        assertEquals("E", d.kaydet(liste));
        assertEquals("0", d.degerVer(c, "SELECT COUNT(*) FROM FIS WHERE AD = 'Yarim'"));
        Thread.sleep(500); // the stand-in ends a session once it sees its client close
        assertEquals(oturumlar, d.degerVer(c, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")); // no connection is left open

        // Nothing is expected to listen on loopback port 1. kaydet then gives "E" and degerVer
        // gives an empty string instead of throwing.
        Sabitler.SERVER = "127.0.0.1:1"; // no server
        assertEquals("E", d.kaydet(liste));
        assertEquals("", d.degerVer(c, "SELECT 1"));
    }

    @Test
    public void genelKurallari() {
        // 2.345 is expected to give 2.35, not the half-even 2.34. 1234.5 gains a thousands comma
        // and a second decimal place.
        assertEquals("2.35", Genel.Formatla(new BigDecimal("2.345")));
        assertEquals("1,234.50", Genel.Formatla(new BigDecimal("1234.5")));
        Genel g = new Genel();
        assertTrue(g.IsNumeric("-12.5"));
        assertFalse(g.IsNumeric("12a"));
        // An empty string counts as not numeric.
        assertFalse(g.IsNumeric(""));
    }
}
