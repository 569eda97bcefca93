/*
 * Encodes an otpauth URI as a square QR code, writes it as PNG into memory and returns the bytes
 * as a standard Base64 string.
 */
package com.garrirex.sabal.api.seguridad;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

/** Código QR (PNG en Base64) de una URI otpauth, para escanear con la aplicación autenticadora. */
public final class TotpQrService {

    /**
     * Used for both width and height, so the image is always square.
     */
    private static final int LADO_PIXELES = 240;

    public String generarPngBase64(String otpauthUri) {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(new QRCodeWriter()
                    .encode(otpauthUri, BarcodeFormat.QR_CODE, LADO_PIXELES, LADO_PIXELES), "PNG", png);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (WriterException | IOException e) {
            // Encoder and image-writer failures become an unchecked IllegalStateException, which
            // ManejadorDeErrores answers with 409.
            throw new IllegalStateException("No se pudo generar el código QR: " + e.getMessage(), e);
        }
    }
}
