/*
 * Tests ScanActivity without a camera. showFrame builds a 640x480 NV21 frame, either blank or
 * showing a QR code rendered with ZXing's writer, and pushes it through the Robolectric camera's
 * preview callback. The test shows a blank frame, which must leave the scanner open, and then a
 * code frame, which must finish it with RESULT_OK and the encoded text.
 */
package com.rallarix.hxy;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /** Shows the scanner a 640x480 NV21 preview frame: the QR code of text, or a blank frame for null. */
    static void showFrame(ScanActivity scanner, String text) throws WriterException {
        // NV21 stores 640*480 luminance bytes followed by half as many chroma bytes, which is
        // 460800 bytes in total.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // A value of 128 gives flat grey luminance and neutral chroma, so a blank frame holds
        // nothing for the reader to decode.
        Arrays.fill(frame, (byte) 128);
        if (text != null) {
            // The writer scales the code, including its quiet zone, to fill the 640x480 matrix.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
            for (int i = 0; i < 640 * 480; i++) {
                // Index i is pixel (i % 640, i / 640); for example, i = 641 is (1, 1). Dark
                // modules become 0 and everything else becomes 255.
                frame[i] = (byte) (code.get(i % 640, i / 640) ? 0 : 255);
            }
        }
        // The private camera field is set only in onResume, which setup() has already run.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void returnsTheTextOfTheFirstQrCodeItSees() throws WriterException {
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class).setup().get();

        showFrame(scanner, null);
        assertFalse(scanner.isFinishing());

        showFrame(scanner, MainActivityTest.CHILD_1);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(MainActivityTest.CHILD_1, shadowOf(scanner).getResultIntent().getStringExtra("result"));
    }
}
