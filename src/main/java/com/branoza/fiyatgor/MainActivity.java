/*
 * Looks up a scanned or typed barcode in a SQL Server stock database and shows the product name,
 * barcode, unit and price on screen. On start it makes sure the local SQLite settings table exists
 * and has its newer columns, copies the stored connection settings into the shared Sabitler
 * statics, and then checks the license flag. Barcodes arrive either from the Enter key in the text
 * field or from the continuous camera scanner; both paths end in barkoddanAra. The camera is
 * toggled by kameraBarkodOku, and isOpenCamera records whether it is open so that the lifecycle
 * methods and the scan callback know whether barcodeView is active.
 */
package com.branoza.fiyatgor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    AutoCompleteTextView stokBarkod = null;
    TextView ad = null,birim = null,barkod = null,fiyat = null;
    /**
     * License flag: it is set only when the FG value read by getLisans equals "1", and it stays
     * false if that query throws.
     */
    boolean fg=false;
    /**
     * Stays null until the camera is first opened, which is why onResume and onPause check
     * isOpenCamera before using it.
     */
    private DecoratedBarcodeView barcodeView;
    private boolean isOpenCamera = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        stokBarkod = (AutoCompleteTextView) findViewById(R.id.stokBarkod);
        ad = (TextView) findViewById(R.id.urunAdi);
        birim = (TextView) findViewById(R.id.birim);
        barkod = (TextView) findViewById(R.id.barkod);
        fiyat = (TextView) findViewById(R.id.fiyat);
        stokBarkod.setOnKeyListener(barkodAra);

        // The fields are cleared and the settings table is created or upgraded before getSabitler
        // reads from it.
        clearEditText();
        Ayarkontrol();

        getSabitler();
        getLisans();
        // Without a license the dialog cannot be cancelled, and both of its buttons finish this
        // activity; one of them opens the settings screen first.
        if(!fg){
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.lisansYok));
            builder.setCancelable(false);
            builder.setNegativeButton(getString(R.string.ayarlar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(MainActivity.this,Ayarlar.class));
                    finish();
                }
            });
            builder.setPositiveButton(getString(R.string.tamam), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (isOpenCamera)
            barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isOpenCamera)
            barcodeView.pause();
    }

    private void getLisans() {
        try {
            DataLayer dataLayer = new DataLayer();
            String lisans=dataLayer.degerVer(this,"SELECT COALESCE(FG,0) AS FG FROM FIRMASABITLERI");
            // A missing value or any value other than "1" leaves the app unlicensed.
            fg=lisans.equals("1")?true:false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getSabitler() {
        SQLiteDatabase db = openOrCreateDatabase("ERP12FIYATGOR.db", Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery("SELECT * FROM AYARLAR", null);
        // tabloda veri olup olmadığını kontrol et
        if (c.getCount()>0) {
            c.moveToFirst();
            Sabitler.SERVER = c.getString(c.getColumnIndex("SERVER"));
            Sabitler.USERNAME = c.getString(c.getColumnIndex("USERNAME"));
            Sabitler.PASSWORD = c.getString(c.getColumnIndex("PASSWORD"));
            Sabitler.DBNAME = c.getString(c.getColumnIndex("DBNAME"));
            Sabitler.DOVIZLI_FIYATLAR = c.getInt(c.getColumnIndex("DOVIZLI_FIYATLAR")) == 1;
            Sabitler.KAMERA_OTOMATIK_KAPANSIN  = c.getInt(c.getColumnIndex("KAMERA_OTOMATIK_KAPANSIN")) == 1;
        }
        c.close();
        db.close();
    }

    View.OnKeyListener barkodAra = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Back is passed on to the system. On a key-down, Enter runs the search and other keys
            // fall through to return false. Every non-down event, including Enter's key-up, is
            // consumed, so one press searches only once.
            if(keyCode == KeyEvent.KEYCODE_BACK)
            {
                return false;
            }
            else if(event.getAction() == KeyEvent.ACTION_DOWN)
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_ENTER:
                        barkoddanAra(stokBarkod.getText().toString().trim());
                        return true;
                }
            }
            else
            {
                // ACTION_DOWN dışındaki olaylar tüketilir
                return true;
            }

            return false;
        }
    };

    // Sürekli kamera okuması için
    private long sonOkutulanBarkodZamani;
    private final BarcodeCallback callbackContinuousBarcodeScan = new BarcodeCallback(){
        @Override
        public void barcodeResult(BarcodeResult result){
            if(result.getText()==null)
            {
                return;
            }
            // Reads within 3000 ms of the last accepted one are dropped, whatever their text.
            // Example: after a read at t=10000, a read at 12500 is ignored and one at 13001 is
            // accepted.
            if(sonOkutulanBarkodZamani!=0 && Calendar.getInstance().getTime().getTime()-sonOkutulanBarkodZamani<=3000)
            {
                return;
            }

            sonOkutulanBarkodZamani = Calendar.getInstance().getTime().getTime();
            // Calling the toggle while the camera is open closes it, so the scanner stops after
            // one read when this setting is on.
            if(Sabitler.KAMERA_OTOMATIK_KAPANSIN && isOpenCamera)
            {
                kameraBarkodOku(null);
            }
            barkoddanAra(result.getText().trim());
        }
        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints){}
    };

    private void barkoddanAra(String gelenBarkod) {
        // This fixed code opens the settings screen instead of looking up a product.
        if(gelenBarkod.equals("@9002032077"))
        {
            stokBarkod.setText("");
            startActivity(new Intent(MainActivity.this,Ayarlar.class));
            return;
        }

        // SQL metni içinde tırnak kaçışı
        String aranan = gelenBarkod.replace("'", "''");
        ResultSet rsFiyat=null;
        // Clearing first means that a barcode with no match, or a failed query, leaves the fields
        // empty.
        clearEditText();
        try {
            if(Sabitler.DOVIZLI_FIYATLAR)
            {
                // For each of the currency rows with ID 1, 2 and 3, the query adds VAT to the
                // price when it is not already included, using ((100+rate)/100)*price. It then
                // divides by the ratio of that currency's latest rate to the rate of the price's
                // own currency, using 1 when the currencies match or a rate is missing. If that
                // currency row is missing, the column is 0.
                rsFiyat = new DataLayer().dataOkuSQL("SELECT S.AD, B.BARKOD, BRM.AD AS BIRIM ,CASE WHEN DV1.ID=1 THEN CASE WHEN F.KDV_DAHILMI=1 THEN F.FIYAT ELSE ((100+V.KDV_PAREKENDE)/100)*F.FIYAT END/CASE WHEN DV1.ID=F.DOVIZ_AD THEN 1 ELSE ISNULL(SK1.SATIS, 1)/ISNULL(SKF.SATIS,1) END ELSE 0 END TL ,CASE WHEN DV2.ID=2 THEN CASE WHEN F.KDV_DAHILMI=1 THEN F.FIYAT ELSE ((100+V.KDV_PAREKENDE)/100)*F.FIYAT END/CASE WHEN DV2.ID=F.DOVIZ_AD THEN 1 ELSE ISNULL(SK2.SATIS, 1)/ISNULL(SKF.SATIS,1) END ELSE 0 END USD ,CASE WHEN DV3.ID=3 THEN CASE WHEN F.KDV_DAHILMI=1 THEN F.FIYAT ELSE ((100+V.KDV_PAREKENDE)/100)*F.FIYAT END/CASE WHEN DV3.ID=F.DOVIZ_AD THEN 1 ELSE ISNULL(SK3.SATIS, 1)/ISNULL(SKF.SATIS,1) END ELSE 0 END EUR FROM STOK S INNER JOIN STOK_STOK_BIRIM BR ON BR.STOK=S.ID INNER JOIN STOK_BARKOD B ON B.STOK_STOK_BIRIM=BR.ID INNER JOIN STOK_STOK_BIRIM_FIYAT F ON F.STOK_STOK_BIRIM=BR.ID INNER JOIN STOK_BIRIM BRM ON BRM.ID=BR.STOK_BIRIM INNER JOIN STOK_VERGI V ON V.ID=S.STOK_VERGI LEFT JOIN DOVIZ_AD DV1 ON DV1.ID=1 LEFT JOIN DOVIZ_AD DV2 ON DV2.ID=2 LEFT JOIN DOVIZ_AD DV3 ON DV3.ID=3 LEFT JOIN DOVIZ_KUR_SON SK1 ON SK1.DOVIZ_AD=DV1.ID LEFT JOIN DOVIZ_KUR_SON SK2 ON SK2.DOVIZ_AD=DV2.ID LEFT JOIN DOVIZ_KUR_SON SK3 ON SK3.DOVIZ_AD=DV3.ID LEFT JOIN DOVIZ_KUR_SON SKF ON SKF.DOVIZ_AD=F.DOVIZ_AD WHERE B.BARKOD='" + aranan + "'");
                if (rsFiyat != null) {
                    // Only the first matching row is shown.
                    if (rsFiyat.next()) {
                        ad.setText(rsFiyat.getString("AD"));
                        barkod.setText(rsFiyat.getString("BARKOD"));
                        birim.setText(rsFiyat.getString("BIRIM"));
                        fiyat.setText(Genel.Formatla(rsFiyat.getBigDecimal("TL")).concat(" ₺\n").concat(Genel.Formatla(rsFiyat.getBigDecimal("USD"))).concat(" $\n").concat(Genel.Formatla(rsFiyat.getBigDecimal("EUR"))).concat(" €"));
                    }
                }
            }
            else
            {
                // Returns one price in the currency the price is stored in, with VAT added when
                // not included, plus that currency's name.
                rsFiyat = new DataLayer().dataOkuSQL("SELECT S.AD, B.BARKOD, BRM.AD AS BIRIM ,CASE WHEN F.KDV_DAHILMI=1 THEN F.FIYAT ELSE ((100+V.KDV_PAREKENDE)/100)*F.FIYAT END AS FIYAT ,DV1.AD AS DOVIZ_AD FROM STOK S INNER JOIN STOK_STOK_BIRIM BR ON BR.STOK=S.ID INNER JOIN STOK_BARKOD B ON B.STOK_STOK_BIRIM=BR.ID INNER JOIN STOK_STOK_BIRIM_FIYAT F ON F.STOK_STOK_BIRIM=BR.ID INNER JOIN STOK_BIRIM BRM ON BRM.ID=BR.STOK_BIRIM INNER JOIN STOK_VERGI V ON V.ID=S.STOK_VERGI LEFT JOIN DOVIZ_AD DV1 ON DV1.ID=F.DOVIZ_AD WHERE B.BARKOD='"+aranan+"'");
                if (rsFiyat != null) {
                    if (rsFiyat.next()) {
                        ad.setText(rsFiyat.getString("AD"));
                        barkod.setText(rsFiyat.getString("BARKOD"));
                        birim.setText(rsFiyat.getString("BIRIM"));
                        String dovizAd = rsFiyat.getString("DOVIZ_AD");
                        // A price with no currency row gets an empty suffix; codes other than TRY,
                        // USD and EUR are shown as they are.
                        if (dovizAd == null)
                            dovizAd = "";
                        switch (dovizAd) {
                            case "TRY":
                                dovizAd = "₺";
                                break;
                            case "USD":
                                dovizAd = "$";
                                break;
                            case "EUR":
                                dovizAd = "€";
                                break;
                        }
                        fiyat.setText(Genel.Formatla(rsFiyat.getBigDecimal("FIYAT")).concat(" ").concat(dovizAd));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            clearEditText();
        } finally {
            if (rsFiyat != null) {
                try {
                    // The statement and its connection are closed along with the result set, so
                    // each search opens and releases its own connection.
                    Statement st = rsFiyat.getStatement();
                    if (st != null) {
                        st.getConnection().close();
                        st.close();
                    }
                    rsFiyat.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The input is always emptied so that it is ready for the next scan.
            stokBarkod.setText("");
        }
    }

    private void clearEditText()
    {
        ad.setText("");
        barkod.setText("");
        birim.setText("");
        fiyat.setText("");
    }

    public void Ayarkontrol(){
        SQLiteDatabase db = openOrCreateDatabase("ERP12FIYATGOR.db", Context.MODE_PRIVATE, null);
        // tablonun var olup olmadığını kontrol et
        Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE tbl_name='AYARLAR'", null);
        // No row in sqlite_master means the table does not exist yet; it is then created with all
        // current columns and the settings screen is opened so the user can fill it in.
        if (c.getCount()==0) {
            // tablo yarat
            db.execSQL("CREATE TABLE AYARLAR (ID INTEGER PRIMARY KEY AUTOINCREMENT,SERVER TEXT,USERNAME TEXT,PASSWORD TEXT,DBNAME TEXT,DOVIZLI_FIYATLAR INTEGER,KAMERA_OTOMATIK_KAPANSIN INTEGER)");
            startActivityForResult(new Intent(MainActivity.this, Ayarlar.class),0);
        }
        else{
            c.close();
            // Tables created before these columns existed get them added here.
            addTableColumn(db, "AYARLAR", "DOVIZLI_FIYATLAR", "INTEGER");
            addTableColumn(db, "AYARLAR", "KAMERA_OTOMATIK_KAPANSIN", "INTEGER");
        }
        c.close();
        db.close();
    }

    public void addTableColumn(SQLiteDatabase db, String tabloAdi, String kolonAdi,String kolonTipi){
        // kolonAdi = Anahtar kolona eklenmek istenen kolonun adı
        // kolonTipi = Anahtar kolona eklenmek istenen kolonun tipi

        String cmd="SELECT sql FROM sqlite_master where tbl_name='"+tabloAdi+"' AND sql like '%"+kolonAdi+" "+kolonTipi+"%'"; // Anahtar kolonu bul
        boolean isFind= isFindColumn(db, cmd);  // eklemek istediğimiz kolon var mı

        // Existing rows get no value in a column added this way.
        if(!isFind) //eklemek istediğimiz kolon yoksa
        {
            // Yeni kolonu ekle
            db.execSQL("ALTER TABLE " + tabloAdi + " ADD COLUMN " + kolonAdi + " " + kolonTipi);
        }
    }

    public boolean isFindColumn(SQLiteDatabase db, String cmd){
        boolean isFind=false;
        try {
            Cursor cursorFind = db.rawQuery(cmd, null);
            isFind = cursorFind.getCount() > 0;
            cursorFind.close();
        }catch(Exception e){
        }
        return isFind;
    }

    public void lockDeviceRotation(boolean lockRotation){
        // Locking keeps the orientation the screen has now (sensor landscape or sensor portrait)
        // while the camera is open.
        if (lockRotation) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        } else {
            // Unlocking also clears the not-touchable window flag and gives orientation back to
            // the user's setting, using FULL_USER on API 18 and above and FULL_SENSOR on older
            // versions.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }

    /**
     * Toggles the camera: each call opens it if it is closed and closes it if it is open. The View
     * argument is unused, so the scan callback can pass null.
     */
    public void kameraBarkodOku(View v) {
        // If permission is not granted, the call does nothing and the camera state stays as it
        // was.
        if(!Genel.applicationPermissionControl(MainActivity.this))
        {
            return;
        }
        if(isOpenCamera)
        {
            // KAMERA KAPANMA BLOĞU BURADA BAŞLAR
            View cameraContinious = findViewById(R.id.cameraContinious);
            // Collapsing the container to 0×0 hides the scanner without removing it.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
            cameraContinious.setLayoutParams(layoutParams);
            // KAMERA KAPANMA BLOĞU BURADA BİTER
            barcodeView.pause();
            isOpenCamera = false;
            lockDeviceRotation(false);
            return;
        }
        // The rotation is locked and the keyboard hidden before the scanner is shown.
        lockDeviceRotation(true);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm!=null)
        {
            imm.hideSoftInputFromWindow(findViewById(R.id.stokBarkod).getWindowToken(), 0);
        }

        // KAMERA AÇILMA EFEKTİ İLE İLGİLİ BLOK BURADA BAŞLAR
        RelativeLayout cameraContinious = (RelativeLayout) findViewById(R.id.cameraContinious);
        // The container spans the full width and is 800 pixels high.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 800);
        cameraContinious.setLayoutParams(layoutParams);
        // KAMERA AÇILMA EFEKTİ İLE İLGİLİ BLOK BURADA BİTER
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner_local);
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats)); // sadece QrCode ve Code_39 olsun
        barcodeView.initializeFromIntent(getIntent());
        // Continuous decoding sends every read to the callback, where the 3-second gap and the
        // auto-close setting are applied.
        barcodeView.decodeContinuous(callbackContinuousBarcodeScan);
        barcodeView.resume();
        isOpenCamera = true;
    }
}
