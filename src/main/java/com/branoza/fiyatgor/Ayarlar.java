/*
 * Settings screen that loads the database connection values and two option flags from the local
 * SQLite file ERP12FIYATGOR.db into its fields. It writes them back on save and can test a
 * connection with the typed values. Values reach the rest of the app through static fields of
 * Sabitler, which both kaydetClick and baglantiKontrolClick overwrite. kaydetClick reads the view
 * fields found in onCreate and also stores the values as the one row of AYARLAR.
 */
package com.branoza.fiyatgor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Ayarlar extends AppCompatActivity {

    private EditText server = null, user = null, pass = null, db = null;
    private CheckBox checkBoxDovizliFiyat = null, checkboxkameraOtomatikKapansin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_ayarlar);
        } catch (Exception err) {
            err.printStackTrace();
        }

        server = (EditText) findViewById(R.id.server);
        user = (EditText) findViewById(R.id.user);
        pass = (EditText) findViewById(R.id.pass);
        db = (EditText) findViewById(R.id.db);

        checkBoxDovizliFiyat = (CheckBox) findViewById(R.id.checkBoxDovizliFiyat);
        checkboxkameraOtomatikKapansin = (CheckBox) findViewById(R.id.kameraOtomatikKapansin);

        //region Local Ayarlar
        SQLiteDatabase dbLite = this.openOrCreateDatabase("ERP12FIYATGOR.db", Context.MODE_PRIVATE, null);
        // Only the first row of AYARLAR is read, and an empty table leaves the fields as the
        // layout defines them. The table must already exist, since openOrCreateDatabase creates
        // only the database file.
        Cursor cursor = dbLite.rawQuery("SELECT * FROM AYARLAR", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            server.setText(cursor.getString(cursor.getColumnIndex("SERVER")));
            user.setText(cursor.getString(cursor.getColumnIndex("USERNAME")));
            pass.setText(cursor.getString(cursor.getColumnIndex("PASSWORD")));
            db.setText(cursor.getString(cursor.getColumnIndex("DBNAME")));

            // Flags are stored as integers, and only the value 1 checks a box; 0 or any other
            // number leaves it unchecked.
            checkBoxDovizliFiyat.setChecked(cursor.getInt(cursor.getColumnIndex("DOVIZLI_FIYATLAR")) == 1);
            checkboxkameraOtomatikKapansin.setChecked(cursor.getInt(cursor.getColumnIndex("KAMERA_OTOMATIK_KAPANSIN")) == 1);
        }
        cursor.close();
        dbLite.close();

        //endregion

    }

    public void kaydetClick(View v) {
        String _server = server.getText().toString();
        String _user = user.getText().toString();
        String _pass = pass.getText().toString();
        String _db = db.getText().toString();
        int _dovizliFiyatlaryGoster = checkBoxDovizliFiyat.isChecked() ? 1 : 0;
        int _kameraOtomatikKapansin = checkboxkameraOtomatikKapansin.isChecked() ? 1 : 0;

        SQLiteDatabase dbLite = this.openOrCreateDatabase("ERP12FIYATGOR.db", Context.MODE_PRIVATE, null);
        // Deleting every row before the insert leaves AYARLAR with exactly one row, which is the
        // row onCreate reads back.
        dbLite.execSQL("delete from AYARLAR");
        dbLite.execSQL("INSERT INTO AYARLAR (SERVER, USERNAME, PASSWORD, DBNAME, DOVIZLI_FIYATLAR, KAMERA_OTOMATIK_KAPANSIN)" +
                " VALUES (?, ?, ?, ?, ?, ?)", new Object[]{_server, _user, _pass, _db, _dovizliFiyatlaryGoster, _kameraOtomatikKapansin});

        dbLite.close();

        // The static copies are set after the write so code reading Sabitler in this process sees
        // the new values.
        Sabitler.SERVER = _server;
        Sabitler.USERNAME = _user;
        Sabitler.PASSWORD = _pass;
        Sabitler.DBNAME = _db;
        Sabitler.DOVIZLI_FIYATLAR = _dovizliFiyatlaryGoster == 1;
        Sabitler.KAMERA_OTOMATIK_KAPANSIN = _kameraOtomatikKapansin == 1;

        finish();
    }

    public void baglantiKontrolClick(View v) {

        String _server = ((EditText) findViewById(R.id.server)).getText().toString();
        String _user = ((EditText) findViewById(R.id.user)).getText().toString();
        String _pass = ((EditText) findViewById(R.id.pass)).getText().toString();
        String _db = ((EditText) findViewById(R.id.db)).getText().toString();

        // Only the four text values are copied, not the check boxes, and nothing is written to
        // AYARLAR. The tested values therefore stay in Sabitler for this process even if the
        // screen is left without saving.
        Sabitler.SERVER = _server;
        Sabitler.USERNAME = _user;
        Sabitler.PASSWORD = _pass;
        Sabitler.DBNAME = _db;

        // The network check runs first, so the database attempt, which opens a JDBC connection on
        // this thread, is skipped when no network is active; both failures show the same message.
        if (Genel.internetBaglantisiVarmi(this)) {
            if (Genel.dbBaglantiVarmi()) {
                Toast.makeText(getApplicationContext(), getString(R.string.baglantiVar), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.baglantiyok), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.baglantiyok), Toast.LENGTH_LONG).show();
        }
    }
}
