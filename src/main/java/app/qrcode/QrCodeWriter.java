/*
 * Encodes text as a QR code through P8.c_2.n and lays it out on an output of at least the
 * requested size. Method a checks the request, takes the error-correction level and margin from
 * the hints, and hands the code to renderResult, which enlarges each cell of the code's matrix by
 * one whole-number factor and centres it.
 */
package app.qrcode;

import D8.c_2;
import D8.g_2;
import D8.h_2;

import G8.b_2;

import P8.f_2;

import java.util.Map;

public final class QrCodeWriter implements g_2 {
    public static  b_2 renderResult(final f_2 code, final int width, final int hight, final int quietZone) {
        P8.b_2 input =  code.a();
        if (input == null) {
            throw new IllegalStateException();
        }
        int inputWidth = input.e();
        int inputHeight = input.d();
        int quiteZoneInputWidth = inputWidth + (quietZone << 1);
        int quiteZoneInputHeight = inputHeight + (quietZone << 1);
        // A request smaller than the code plus quiet zone grows to fit it: width 0 for a 21-wide
        // code with zone 4 gives 29, scale 1 and padding 4, which is the quiet zone itself.
        int outputWidth = Math.max(width, quiteZoneInputWidth);
        int outputHeight = Math.max(hight, quiteZoneInputHeight);
        // The largest whole scale that fits the code plus quiet zone on both axes: a 21-wide code
        // with zone 4 needs 29, so width 100 gives 3 and leftPadding (100 - 63) / 2 = 18.
        int multiple = Math.min(outputWidth / quiteZoneInputWidth,
                outputHeight / quiteZoneInputHeight);
        // 在输出代码周围添加安静的区域
        int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
        int topPadding = (outputHeight - (inputHeight * multiple)) / 2;
        b_2 output = new b_2(outputWidth, outputHeight);

        for (int input_y = 0, output_y = topPadding; input_y < inputHeight; input_y++, output_y += multiple) {
            // Write the contents of this row of the bitmatrix
            for (int input_x = 0, output_x = leftPadding; input_x < inputWidth; input_x++, output_x += multiple) {
                if (input.b(input_x, input_y) == 1) {
                    output.j(output_x, output_y, multiple, multiple);
                }
            }
        }

        return output;
    }

    @Override
    public  b_2 a(final String contents, final D8.a_2 format, final int width, final int height, final Map hints) throws h_2 {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != D8.a_2.QR_CODE) {
            throw new IllegalArgumentException(
                    "Can only encode QR_CODE, but got " + format);
        }

        if (width < 0 || height < 0) {
            throw new IllegalArgumentException(
                    "Requested dimensions are too small: " + width + 'x' + height);
        }

        int quiet_zone = 4;

        O8.a_2 error_level = O8.a_2.L;
        if (hints != null) {
            if (hints.containsKey(c_2.ERROR_CORRECTION)) {
                // The hint's text must name an O8.a_2 constant or valueOf throws
                // IllegalArgumentException; a non-numeric margin likewise makes parseInt throw.
                error_level = O8.a_2.valueOf(hints.get(c_2.ERROR_CORRECTION).toString());
            }

            if (hints.containsKey(c_2.MARGIN)) {
                quiet_zone = Integer.parseInt(hints.get(c_2.MARGIN).toString());
            }
        }
        f_2 code = P8.c_2.n(contents, error_level, hints);
        return renderResult(code, width, height, quiet_zone);
    }
}
