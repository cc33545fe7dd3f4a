/*
 * Prints one walk through the app rather than asserting anything. A first MainActivity start is
 * expected to open another activity, whose short class name is printed. The settings screen is
 * then filled with SqlServerStandIn's address and saved. A second start is expected to show a
 * dialog, whose title is printed. After that, each barcode of -Dbarkodlar is typed, its four
 * result fields are printed and the whole screen is saved as a PNG.
 */
package com.branoza.fiyatgor;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The README's start (not run by the test command): the app as a user meets it, Robolectric as the phone and the
 * SQL Server stand-in as the ERP database. -Dsecenekler=dovizli,kamera ticks the options, -Dbarkodlar=A,B,C are typed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Baslat {
    @Test
    public void baslat() throws Exception {
        String secenekler = System.getProperty("secenekler", "");
        // With no saved settings the first start is expected to launch another activity;
        // UygulamaTest checks that it is Ayarlar.
        MainActivity ilk = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("İlk açılış: " + shadowOf(ilk).getNextStartedActivity().getComponent().getShortClassName() + " açıldı");
        // contains, not equality, is used, so -Dsecenekler=dovizli,kamera ticks both boxes and an
        // unset property ticks neither.
        Ayarlar ayarlar = Ekran.ayarlar(Ekran.sunucu().address(), "sa", "Gizli1", "ERP",
                secenekler.contains("dovizli"), secenekler.contains("kamera"));
        Ekran.dugme(ayarlar, R.string.kaydet).performClick();

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView baslik = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        System.out.println("Pencere: " + baslik.getText());
        int n = 0;
        // With -Dbarkodlar unset, "".split(",") gives one empty string, so one empty barcode is
        // typed and one picture taken.
        for (String barkod : System.getProperty("barkodlar", "").split(",")) {
            Ekran.barkodYaz(a, barkod);
            System.out.println("Barkod " + barkod + " -> ad: " + Ekran.yazi(a, R.id.urunAdi) + " | barkod: " + Ekran.yazi(a, R.id.barkod)
                    + " | birim: " + Ekran.yazi(a, R.id.birim) + " | fiyat: " + Ekran.yazi(a, R.id.fiyat).replace('\n', ' '));
            // Runs the work queued on the main looper before the decor view is measured and drawn.
            shadowOf(Looper.getMainLooper()).idle();
            View v = a.getWindow().getDecorView();
            // The qualifiers ask for 360×640 dp at xhdpi, which is 2 px per dp, so the bitmap is
            // expected to be 720×1280 px.
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            // ++n numbers the files from 1 in typing order; the target folder must already exist,
            // or the FileOutputStream constructor throws.
            try (FileOutputStream f = new FileOutputStream("target/fiyatgor-" + ++n + ".png")) {
                // The quality of 100 has no effect for PNG, which is lossless.
                b.compress(Bitmap.CompressFormat.PNG, 100, f);
            }
        }
    }
}
