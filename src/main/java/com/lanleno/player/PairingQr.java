/*
 * Builds a pairing link from an HTTPS server origin and an eight-digit code, and renders it, or
 * the support screen address, as a 640x640 QR matrix. encode and support both go through
 * encodeUrl, so every code shares the same margin and error correction.
 */
package com.lanleno.player;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.net.URI;
import java.util.EnumMap;
import java.util.Map;

public final class PairingQr {
    private PairingQr() {
    }

    public static String link(String serverUrl, String pairCode) {
        URI server = URI.create(serverUrl);
        if (!"https".equalsIgnoreCase(server.getScheme())
                || server.getHost() == null
                || server.getUserInfo() != null
                || server.getQuery() != null
                || server.getFragment() != null
                || (!server.getPath().isEmpty() && !server.getPath().equals("/"))
                || !pairCode.matches("[0-9]{8}"))
            throw new IllegalArgumentException("Invalid pairing link");
        // Stripping trailing slashes keeps a "/" path from producing "//connect".
        String base = serverUrl.replaceAll("/+$", "");
        return base + "/connect#pair=" + pairCode;
    }

    public static BitMatrix encode(String serverUrl, String pairCode) throws WriterException {
        return encodeUrl(link(serverUrl, pairCode));
    }

    public static BitMatrix support() throws WriterException {
        return encodeUrl(SupportScreen.URL);
    }

    private static BitMatrix encodeUrl(String link) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 4);
        // Level H lets a scanner recover the link with roughly 30 percent of the symbol damaged,
        // at the cost of a denser code.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        return new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 640, 640, hints);
    }
}
