/*
 * Converts a YUV_420_888 camera Image into an ARGB bitmap covering only its crop rectangle. The
 * planes are first copied into one NV21-ordered byte array, following each plane's row and pixel
 * strides. RenderScript's YUV-to-RGB intrinsic then turns that array into the bitmap.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.LogUtils;

public class YuvConverter {

  public static Bitmap toBitmap(Image image) {
    Rect crop = image.getCropRect();

    int width = crop.width();
    int height = crop.height();

    Image.Plane[] planes = image.getPlanes();
    // Scratch row sized to the Y plane's row stride, used when samples are not contiguous.
    byte[] rowData = new byte[planes[0].getRowStride()];
    int bufferSize = width * height;
    // At 12 bits per pixel, a 640x480 crop needs 460800 bytes: 307200 for Y plus half that for
    // chroma.
    ByteBuffer output = ByteBuffer.allocate(
        bufferSize * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8);

    int channelOffset = 0;
    int outputStride = 0;

    // pack the planes as NV21: Y first, then interleaved V and U
    for (int planeIndex = 0; planeIndex < 3; planeIndex++) {
      if (planeIndex == 0) {
        channelOffset = 0;
        outputStride = 1;
      } else if (planeIndex == 1) {
        // U bytes start one past the end of the Y block and V bytes at it, so each chroma pair is
        // V then U.
        channelOffset = width * height + 1;
        outputStride = 2;
      } else if (planeIndex == 2) {
        channelOffset = width * height;
        outputStride = 2;
      }

      ByteBuffer buffer = planes[planeIndex].getBuffer();
      int rowStride = planes[planeIndex].getRowStride();
      int pixelStride = planes[planeIndex].getPixelStride();

      // Chroma planes are subsampled by two in both directions, so they cover half the width,
      // height and crop offsets.
      int shift = (planeIndex == 0) ? 0 : 1;
      int w = width >> shift;
      int h = height >> shift;
      ((Buffer) buffer).position(rowStride * (crop.top >> shift) + pixelStride * (crop.left >> shift));
      // The buffer now sits at this plane's first cropped sample; each row copies w samples.
      for (int row = 0; row < h; row++) {
        int length;
        // Fast path: contiguous Y samples are copied with one bulk get per row.
        if (pixelStride == 1 && outputStride == 1) {
          length = w;
          buffer.get(output.array(), channelOffset, length);
          channelOffset += length;
        } else {
          // Reads only up to the last needed sample, so a row never runs past the plane's end: w
          // 320 with pixel stride 2 reads 639 bytes.
          length = (w - 1) * pixelStride + 1;
          buffer.get(rowData, 0, length);
          for (int col = 0; col < w; col++) {
            output.array()[channelOffset] = rowData[col * pixelStride];
            channelOffset += outputStride;
          }
        }
        // Skips the row padding to reach the next row; this is not done after the last row, where
        // fewer bytes may remain.
        if (row < h - 1) {
          ((Buffer) buffer).position(buffer.position() + rowStride - length);
        }
      }
    }

    // A new RenderScript context is created on each call and destroyed at the end, together with
    // both allocations.
    RenderScript rs = RenderScript.create(LogUtils.appContext);
    // The bitmap takes the crop size, as the NV21 data above covers only the crop.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Allocation allocationRGB = Allocation.createFromBitmap(rs, bitmap);

    Allocation allocationYuv = Allocation.createSized(rs, Element.U8(rs), output.array().length);
    allocationYuv.copyFrom(output.array());

    // The intrinsic reads its input as NV21, the layout built above.
    ScriptIntrinsicYuvToRGB scriptYuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
    scriptYuvToRgb.setInput(allocationYuv);
    scriptYuvToRgb.forEach(allocationRGB);

    allocationRGB.copyTo(bitmap);

    allocationYuv.destroy();
    allocationRGB.destroy();
    rs.destroy();

    return bitmap;
  }

}
