/*
 * Uses the app's screens against SqlServerStandIn. It checks the connection-test button on the
 * settings screen, the licence flag read at start, and barcode lookups with and without prices in
 * several currencies. Before each test, Ekran.sifirla clears the static Sabitler fields.
 * Ekran.erpIleAc then saves the server's address through the settings screen and starts
 * MainActivity again, so every lookup goes through the saved settings.
 */
package com.branoza.fiyatgor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** The jobs that reach the ERP database, the SQL Server stand-in, with its address typed into the settings. */
@RunWith(RobolectricTestRunner.class)
public class ErpTest {
    @Before
    public void setUp() {
        Ekran.sifirla();
    }

    /**
     * Fills the settings with everything valid except the server and password, then presses the
     * connection check. The toast it leaves is the only sign of success or failure.
     */
    private static String baglantiTesti(String server, String pass) {
        Ekran.dugme(Ekran.ayarlar(server, "sa", pass, "ERP", false, false), R.string.baglantiKontrol).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void baglantiTestiSunucuyuVeGirisiDener() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // A first start makes the local settings table before the settings screen is built on top.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(c.getString(R.string.baglantiVar), baglantiTesti(Ekran.sunucu().address(), "Gizli1"));
        assertEquals(c.getString(R.string.baglantiyok), baglantiTesti(Ekran.sunucu().address(), "yanlis"));
        int bosPort;
        // Binding port 0 lets the OS pick a free port. Once the socket is closed, that port is
        // expected to refuse connections, so this case fails at connect rather than at login.
        try (ServerSocket s = new ServerSocket(0)) {
            bosPort = s.getLocalPort();
        }
        assertEquals(c.getString(R.string.baglantiyok), baglantiTesti("127.0.0.1:" + bosPort, "Gizli1"));
        // With no active network the check is expected to fail even though the server is running.
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(c.getString(R.string.baglantiyok), baglantiTesti(Ekran.sunucu().address(), "Gizli1"));
    }

    @Test
    public void lisansBayragiOkunurVePencereGosterilir() throws Exception {
        MainActivity a = Ekran.erpIleAc(false, false);
        // The sample data's FG is 0, and COALESCE would turn a NULL into 0 as well. The licence
        // dialog is then shown, and the activity stays open.
        assertEquals("0", new DataLayer().degerVer(a, "SELECT COALESCE(FG,0) AS FG FROM FIRMASABITLERI"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void barkodlaFiyatGosterilir() throws Exception {
        MainActivity a = Ekran.erpIleAc(false, false);
        // The session count on the server before any lookup, so that a connection left open would
        // show as a larger count at the end.
        String oturumlar = new DataLayer().degerVer(a, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
        Ekran.barkodYaz(a, "8690000000011");
        assertEquals("Çay 1 kg", Ekran.yazi(a, R.id.urunAdi));
        assertEquals("8690000000011", Ekran.yazi(a, R.id.barkod));
        assertEquals("KG", Ekran.yazi(a, R.id.birim));
        assertEquals("150.00 ₺", Ekran.yazi(a, R.id.fiyat));
        // The input field is cleared after each lookup, ready for the next scan.
        assertEquals("", Ekran.yazi(a, R.id.stokBarkod));

        Ekran.barkodYaz(a, "8690000000028"); // 25 USD, VAT 20% not included
        assertEquals("Kulaklık", Ekran.yazi(a, R.id.urunAdi));
        // 25 × 1.20 = 30.00, shown in the product's own currency because DOVIZLI_FIYATLAR is off.
        assertEquals("30.00 $", Ekran.yazi(a, R.id.fiyat));

        Ekran.barkodYaz(a, "8690000000099");
        // An unknown barcode empties all four result fields.
        assertEquals("", Ekran.yazi(a, R.id.urunAdi) + Ekran.yazi(a, R.id.barkod) + Ekran.yazi(a, R.id.birim) + Ekran.yazi(a, R.id.fiyat));

        // A barcode holding quotes is expected to be matched as plain text, so no product is
        // found.
        Ekran.barkodYaz(a, "x' OR '1'='1");
        assertEquals("", Ekran.yazi(a, R.id.urunAdi) + Ekran.yazi(a, R.id.fiyat));
        assertEquals("", Ekran.yazi(a, R.id.stokBarkod));
        Thread.sleep(500); // the stand-in ends a session once it sees its client close
        assertEquals(oturumlar, new DataLayer().degerVer(a, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")); // each lookup closes its connection
    }

    @Test
    public void dovizliFiyatlarUcSatirdaGosterilir() throws Exception {
        MainActivity a = Ekran.erpIleAc(true, false);
        Ekran.barkodYaz(a, "8690000000028"); // 30 USD with VAT; 1 USD = 40 TL, 1 EUR = 50 TL
        // 30 $ × 40 = 1,200.00 ₺, and 1,200 ÷ 50 = 24.00 €; each line is formatted with two places
        // and thousands commas.
        assertEquals("1,200.00 ₺\n30.00 $\n24.00 €", Ekran.yazi(a, R.id.fiyat));
        Ekran.barkodYaz(a, "8690000000011");
        // 150 ₺ ÷ 40 = 3.75 $, and 150 ÷ 50 = 3.00 €.
        assertEquals("150.00 ₺\n3.75 $\n3.00 €", Ekran.yazi(a, R.id.fiyat));
    }
}
