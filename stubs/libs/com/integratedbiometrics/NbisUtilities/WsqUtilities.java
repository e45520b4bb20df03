// Stand-in (stubs/libs) for Integrated Biometrics' NBIS WSQ encoder, which no registry here
// serves. It is NOT WSQ: the bitmap's grey levels, one byte a pixel, row by row, behind an
// 8-byte header giving width and height (big-endian ints). The bit rate is not used.
package com.integratedbiometrics.NbisUtilities;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

public class WsqUtilities {
    public static byte[] compress(Bitmap bitmap, float bitRate) {
        int iWidth = bitmap.getWidth();
        int iHeight = bitmap.getHeight();
        int[] iPixels = new int[iWidth * iHeight];
        bitmap.getPixels(iPixels, 0, iWidth, 0, 0, iWidth, iHeight);
        ByteBuffer oOut = ByteBuffer.allocate(8 + iPixels.length).putInt(iWidth).putInt(iHeight);
        for (int iPixel : iPixels) {
            oOut.put((byte) ((Color.red(iPixel) * 299 + Color.green(iPixel) * 587 + Color.blue(iPixel) * 114) / 1000));
        }
        return oOut.array();
    }
}
