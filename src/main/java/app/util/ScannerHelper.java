/*
 * Starts a scan screen for a result, draws text as a QR code bitmap, and reads codes back from
 * bitmaps or image files. The activity given to the constructor launches scans and receives their
 * results. The context builds the intents and decoders.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import cn.hugo.android.scanner.CaptureActivity;
import cn.hugo.android.scanner.decode.BitmapDecoder;
import cn.hugo.android.scanner.utils.BitmapUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public class ScannerHelper {

    private Activity activity = null;
    private Context context = null;

    public ScannerHelper(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    // Decodes an obfuscated string literal.
    private static String decodeText(String encodedText)
    {
        // Uses the same index-modulo-4 scheme as the other helpers, with its own constants: XOR at
        // indexes 0 to 2 and bitwise inversion at index 3.
        char[] ochar = encodedText.toCharArray();
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < ochar.length; index++) {
            switch (index % 4) {
                case 0:
                    builder.append((char) (ochar[index] ^ 0x4c28f));
                    break;
                case 1:
                    builder.append((char) (ochar[index] ^ 0x59d0ca22));
                    break;
                case 2:
                    builder.append((char) (ochar[index] ^ 0x7995ada9));
                    break;
                default:
                    builder.append((char) (~ochar[index]));
            }
        }
        return builder.toString();
    }

    public void startScan() {
        Intent intent = new Intent(context, CaptureActivity.class);
        // The fixed request code 1102 must be matched in the activity's onActivityResult;
        // startScanForResult lets the caller pick the code instead.
        activity.startActivityForResult(intent, 1102);
    }

    public void startScanForResult(int requestCode) {
        Intent intent = new Intent(context, CaptureActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public Bitmap createQrBitmap(String contents, int width) {
        Bitmap image = null;
        Hashtable hints = new Hashtable();
        hints.put(EncodeHintType.CHARACTER_SET, decodeText("").intern());
        BitMatrix matrix=null;
        try {
            // The width is passed as both dimensions, so the requested code is square.
            matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, width,
                    width, hints);
        }
        catch (WriterException e)
        {
            e.printStackTrace();
            // Any encoding failure yields null, so callers must check the result before use.
            return null;
        }
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int i = 0; i < matrixHeight; i++) {
            for (int j = 0; j < matrixWidth; j++) {
                // BitMatrix.get takes the column first and the row second. Pixels are stored row
                // by row, so for a 200-wide matrix, row 2, column 5 lands at index 2*200+5=405.
                if (matrix.get(j, i))
                    pixels[i * matrixWidth + j] = Color.BLACK;
                else
                    pixels[i * matrixWidth + j] = Color.WHITE;
            }
        }
        // ARGB_8888 uses 4 bytes per pixel, so a 200 by 200 code takes about 160,000 bytes.
        image = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        image.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return image;
    }

    public Result decodeBitmap(Bitmap bitmap) {
        // A new decoder is built on every call; nothing is cached.
        return new BitmapDecoder(context).decode(bitmap);
    }

    public Result decodeFile(String path) {
        Bitmap bitmap = BitmapUtils.loadBitmap(path);
        return decodeBitmap(bitmap);
    }
}
