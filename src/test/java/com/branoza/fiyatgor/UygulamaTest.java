/*
 * Tests the app's local side, with server addresses on loopback ports where nothing is expected to
 * listen. It covers the AYARLAR table in the ERP12FIYATGOR.db SQLite file and the loading of its
 * row into the static Sabitler fields on start. It also covers saving on the settings screen, the
 * hidden code typed as a barcode, and the licence dialog's two buttons when the licence can't be
 * read. setUp calls Ekran.sifirla so that values in Sabitler don't carry from one test to the
 * next.
 */
package com.branoza.fiyatgor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app's local jobs: first start, settings, the hidden code and the licence dialog with no server. */
@RunWith(RobolectricTestRunner.class)
public class UygulamaTest {
    @Before
    public void setUp() {
        Ekran.sifirla();
    }

    @Test
    public void ilkAcilistaAyarTablosuYapilirVeAyarlarAcilir() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A first start with no saved row is expected to open Ayarlar.
        assertEquals(Ayarlar.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        SQLiteDatabase db = a.openOrCreateDatabase("ERP12FIYATGOR.db", Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery("SELECT * FROM AYARLAR", null);
        // The first start is expected to make the table but write no row into it.
        assertEquals(0, c.getCount());
        // The check is > 0 because index 0 is ID; it shows the option column exists in a newly
        // made table.
        assertTrue(c.getColumnIndex("KAMERA_OTOMATIK_KAPANSIN") > 0);
        c.close();
    }

    @Test
    public void eskiAyarTablosunaSecenekKolonlariEklenir() {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("ERP12FIYATGOR.db", Context.MODE_PRIVATE, null);
        // A table without the DOVIZLI_FIYATLAR and KAMERA_OTOMATIK_KAPANSIN columns, holding one
        // row.
        db.execSQL("CREATE TABLE AYARLAR (ID INTEGER PRIMARY KEY AUTOINCREMENT,SERVER TEXT,USERNAME TEXT,PASSWORD TEXT,DBNAME TEXT)");
        db.execSQL("INSERT INTO AYARLAR (SERVER, USERNAME, PASSWORD, DBNAME) VALUES ('127.0.0.1:1', 'sa', 's', 'ERP')");
        db.close();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A saved row means the start doesn't open the settings screen.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("127.0.0.1:1", Sabitler.SERVER);
        // The added column is read as false for the row that had no value for it.
        assertFalse(Sabitler.DOVIZLI_FIYATLAR);
        a.Ayarkontrol(); // a second start adds nothing twice
        Cursor c = a.openOrCreateDatabase("ERP12FIYATGOR.db", Context.MODE_PRIVATE, null)
                .rawQuery("SELECT DOVIZLI_FIYATLAR, KAMERA_OTOMATIK_KAPANSIN FROM AYARLAR", null);
        // The SELECT would fail if either column were missing, and a count of 1 shows that no row
        // was added.
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void kaydedilenAyarlarGosterilirVeAcilistaOkunur() {
        // ayarlariKaydet ends with sifirla, so the Ayarlar screen built next can show only values
        // read back from storage.
        Ekran.ayarlariKaydet("127.0.0.1:1", "sa", "gizli", "ERP", true, false);
        Ayarlar ay = Robolectric.buildActivity(Ayarlar.class).setup().get();
        assertEquals("127.0.0.1:1", Ekran.yazi(ay, R.id.server));
        assertEquals("gizli", Ekran.yazi(ay, R.id.pass));
        assertTrue(((CheckBox) ay.findViewById(R.id.checkBoxDovizliFiyat)).isChecked());
        assertFalse(((CheckBox) ay.findViewById(R.id.kameraOtomatikKapansin)).isChecked());

        Ayarlar ikinci = Ekran.ayarlar("127.0.0.1:2", "u", "p", "D", false, true);
        Ekran.dugme(ikinci, R.string.kaydet).performClick();
        // Saving closes the settings screen and updates Sabitler at once, without a restart.
        assertTrue(ikinci.isFinishing());
        assertEquals("127.0.0.1:2", Sabitler.SERVER);

        Ekran.sifirla();
        Robolectric.buildActivity(MainActivity.class).setup();
        // After sifirla, these values can only come from storage, and they are the second save's
        // values.
        assertEquals("127.0.0.1:2", Sabitler.SERVER);
        assertEquals("u", Sabitler.USERNAME);
        assertEquals("p", Sabitler.PASSWORD);
        assertEquals("D", Sabitler.DBNAME);
        assertFalse(Sabitler.DOVIZLI_FIYATLAR);
        assertTrue(Sabitler.KAMERA_OTOMATIK_KAPANSIN);
    }

    @Test
    public void gizliKodAyarlariAcar() {
        Ekran.ayarlariKaydet("127.0.0.1:1", "sa", "s", "ERP", false, false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The hidden code is expected to open Ayarlar instead of starting a lookup, and the input
        // field is cleared.
        Ekran.barkodYaz(a, "@9002032077");
        assertEquals(Ayarlar.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", Ekran.yazi(a, R.id.stokBarkod));
    }

    @Test
    public void sunucuYoksaLisansPenceresiKapatilamaz() {
        Ekran.ayarlariKaydet("127.0.0.1:1", "sa", "s", "ERP", false, false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.lisansYok), ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The dialog can't be dismissed with the back key, so one of its two buttons must be
        // pressed.
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog hands button clicks to a Handler, so the looper must run before the
        // listener's effects can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Ayarlar.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button is expected to close the app without opening Ayarlar.
        assertNull(shadowOf(b).getNextStartedActivity());
        assertTrue(b.isFinishing());
    }
}
