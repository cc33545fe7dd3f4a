/*
 * Drives MainActivity's camera scan on Robolectric's shadow camera. setUp registers one back
 * camera. ac grants or withholds the CAMERA permission before opening the app with the ERP
 * settings. kamerayiAc presses the camera button and gives the preview a surface until it runs.
 * kareVer pushes one QR frame into the camera's preview callback. The decoder works off the main
 * thread and its results arrive through the main looper, so bekle polls each expected state while
 * advancing that looper.
 */
package com.branoza.fiyatgor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The camera scan: Robolectric's camera gives frames holding a QR code, zxing-android-embedded decodes them. */
@RunWith(RobolectricTestRunner.class)
public class KameraTest {
    @Before
    public void setUp() {
        Ekran.sifirla();
        Camera.CameraInfo arka = new Camera.CameraInfo();
        arka.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        arka.orientation = 90;
        // Robolectric's camera reports only the cameras added this way, so without this there
        // would be no camera to open.
        ShadowCamera.addCameraInfo(0, arka);
    }

    private static MainActivity ac(boolean izin, boolean kapansin) throws Exception {
        // The grant is made on the application before the activity starts, so the camera button
        // sees it.
        if (izin) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Ekran.erpIleAc(false, kapansin);
    }

    private static void bekle(BooleanSupplier kosul) throws InterruptedException {
        // Up to 400 rounds of 20 ms looper time plus 10 ms of real sleep, about 4 s of wall time,
        // for the background threads to post. The assert after the loop fails the test if the
        // condition never held.
        for (int i = 0; i < 400 && !kosul.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(kosul.getAsBoolean());
    }

    /** Presses the camera button, then gives the preview a surface and waits for the camera to be asked for a frame. */
    private static Camera kamerayiAc(MainActivity a) throws InterruptedException {
        Ekran.dugme(a, R.string.kamera).performClick();
        BarcodeView onizleme = ((DecoratedBarcodeView) a.findViewById(R.id.barcode_scanner_local)).getBarcodeView();
        // The preview size is known only once the camera has been opened and configured on its own
        // thread.
        bekle(() -> onizleme.getPreviewSize() != null);
        // The preview draws into a TextureView, the BarcodeView's first child. The test hands it a
        // surface and calls its listener itself, as the system would once the surface is ready.
        TextureView yuzey = (TextureView) onizleme.getChildAt(0);
        SurfaceTexture doku = new SurfaceTexture(0);
        yuzey.setSurfaceTexture(doku);
        yuzey.getSurfaceTextureListener().onSurfaceTextureAvailable(doku, yuzey.getWidth(), yuzey.getHeight());
        bekle(onizleme::isPreviewActive);
        // The android.hardware.Camera inside zxing-android-embedded's CameraInstance is reached by
        // reflection, through getCameraManager and then getCamera.
        Object yonetici = ReflectionHelpers.callInstanceMethod(onizleme.getCameraInstance(), "getCameraManager");
        return ReflectionHelpers.callInstanceMethod(yonetici, "getCamera");
    }

    /** One NV21 frame of the preview size, white with a QR code of text in its middle, once the decoder waits for frames. */
    private static void kareVer(Camera kamera, String text) throws Exception {
        // A frame given before the decoder has set a preview callback would reach no one, so the
        // test waits for that field.
        bekle(() -> ReflectionHelpers.getField(shadowOf(kamera), "previewCallback") != null);
        Camera.Size boyut = kamera.getParameters().getPreviewSize();
        int w = boyut.width, h = boyut.height;
        // An NV21 frame holds w×h luminance bytes, then w×h/2 interleaved chroma bytes. For
        // example, 640×480 gives 307,200 + 153,600 = 460,800 bytes.
        byte[] kare = new byte[w * h * 3 / 2];
        Arrays.fill(kare, 0, w * h, (byte) 255);
        // Luminance 255 makes the picture white, and chroma 128 means no colour.
        Arrays.fill(kare, w * h, kare.length, (byte) 128);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
        for (int y = 0; y < 160; y++)
            for (int x = 0; x < 160; x++)
                if (qr.get(x, y)) kare[(y + (h - 160) / 2) * w + x + (w - 160) / 2] = 0;
        shadowOf(kamera).invokePreviewCallback(kare);
    }

    @Test
    public void izinYoksaIsterVeAcmaz() throws Exception {
        MainActivity a = ac(false, false);
        Ekran.dugme(a, R.string.kamera).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // A height of 0 means the camera panel stayed closed after the permission request.
        assertEquals(0, a.findViewById(R.id.cameraContinious).getLayoutParams().height);
    }

    @Test
    public void okunanBarkodAranirUcSaniyeIcindekiAtlanirDugmeKapatir() throws Exception {
        MainActivity a = ac(true, false);
        View panel = a.findViewById(R.id.cameraContinious);
        Camera kamera = kamerayiAc(a);
        // When open, the panel is 800 high and the screen is held in portrait.
        assertEquals(800, panel.getLayoutParams().height);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());

        kareVer(kamera, "8690000000028");
        bekle(() -> Ekran.yazi(a, R.id.fiyat).equals("30.00 $"));
        kareVer(kamera, "8690000000011");
        // A read within three seconds of the last one, even of another barcode, is expected to be
        // skipped, so the name stays Kulaklık.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kulaklık", Ekran.yazi(a, R.id.urunAdi));
        // A real sleep, not looper time, passes the three-second window.
        Thread.sleep(3000);
        kareVer(kamera, "8690000000011");
        bekle(() -> Ekran.yazi(a, R.id.urunAdi).equals("Çay 1 kg"));

        BarcodeView onizleme = ((DecoratedBarcodeView) a.findViewById(R.id.barcode_scanner_local)).getBarcodeView();
        // Pausing is expected to stop the preview, and resuming to start it again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a); // the user leaves the app
        assertFalse(onizleme.isPreviewActive());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        bekle(onizleme::isPreviewActive);

        // A second press closes the panel, gives the screen back its free orientation and stops
        // the preview.
        Ekran.dugme(a, R.string.kamera).performClick();
        assertEquals(0, panel.getLayoutParams().height);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, a.getRequestedOrientation());
        bekle(() -> !onizleme.isPreviewActive());
    }

    @Test
    public void secenekAcikkenOkumadanSonraKapanir() throws Exception {
        MainActivity a = ac(true, true);
        kareVer(kamerayiAc(a), "8690000000011");
        bekle(() -> Ekran.yazi(a, R.id.fiyat).equals("150.00 ₺"));
        // With KAMERA_OTOMATIK_KAPANSIN on, the panel's width is expected to drop to 0 after a
        // single read.
        assertEquals(0, a.findViewById(R.id.cameraContinious).getLayoutParams().width);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, a.getRequestedOrientation());
    }
}
