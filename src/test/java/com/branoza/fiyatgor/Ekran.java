package com.branoza.fiyatgor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;

import stubs.SqlServerStandIn;

/** What a user does on the app's screens, for the tests. */
class Ekran {
    private static SqlServerStandIn sunucu;

    /** The SQL Server stand-in with the sample data, started once for the tests. */
    static SqlServerStandIn sunucu() throws Exception {
        if (sunucu == null) sunucu = new SqlServerStandIn(0, "sa", "Gizli1", "ERP");
        return sunucu;
    }

    /** Clears what the app keeps in statics between starts in one test process. */
    static void sifirla() {
        Sabitler.SERVER = Sabitler.USERNAME = Sabitler.PASSWORD = Sabitler.DBNAME = "";
        Sabitler.DOVIZLI_FIYATLAR = Sabitler.KAMERA_OTOMATIK_KAPANSIN = false;
    }

    /** The button that shows the text of stringId. */
    static View dugme(Activity a, int stringId) {
        return bul(a.getWindow().getDecorView(), a.getString(stringId));
    }

    private static View bul(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = bul(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Types a barcode into stokBarkod and presses Enter, as a wedge scanner does. */
    static void barkodYaz(MainActivity a, String barkod) {
        TextView alan = a.findViewById(R.id.stokBarkod);
        alan.setText(barkod);
        alan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    static String yazi(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Fills the settings screen; save or test with a button of it. */
    static Ayarlar ayarlar(String server, String user, String pass, String db, boolean dovizli, boolean kamera) {
        Ayarlar a = Robolectric.buildActivity(Ayarlar.class).setup().get();
        ((EditText) a.findViewById(R.id.server)).setText(server);
        ((EditText) a.findViewById(R.id.user)).setText(user);
        ((EditText) a.findViewById(R.id.pass)).setText(pass);
        ((EditText) a.findViewById(R.id.db)).setText(db);
        ((CheckBox) a.findViewById(R.id.checkBoxDovizliFiyat)).setChecked(dovizli);
        ((CheckBox) a.findViewById(R.id.kameraOtomatikKapansin)).setChecked(kamera);
        return a;
    }

    /** A first start (the settings table is made), then the settings saved with Kaydet. */
    static void ayarlariKaydet(String server, String user, String pass, String db, boolean dovizli, boolean kamera) {
        shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        dugme(ayarlar(server, user, pass, db, dovizli, kamera), R.string.kaydet).performClick();
        sifirla();
    }

    /** The settings saved with the stand-in's address, then the app started again, as a user would. */
    static MainActivity erpIleAc(boolean dovizli, boolean kamera) throws Exception {
        ayarlariKaydet(sunucu().address(), "sa", "Gizli1", "ERP", dovizli, kamera);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
