// Stand-in for the DocBleach library's DefaultBleach (the library is not served by a registry).
package xyz.docbleach.api.bleach;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import xyz.docbleach.api.exception.BleachException;

/**
 * Finds active content in documents: macros and embedded objects in Office files (OLE2 and zip
 * based), scripts, launch actions and embedded files in PDF, objects in RTF, the same inside zip
 * archives. Other files (text, scripts, CSV) have none. The file is copied unchanged.
 */
public class DefaultBleach {
    private static final String[] OLE_THREATS = {"_VBA_PROJECT", "VBA", "Macros", "Ole10Native", "ObjectPool"};
    private static final String[] PDF_THREATS = {"/JavaScript", "/JS", "/Launch", "/EmbeddedFile"};
    private static final String[] RTF_THREATS = {"\\object", "\\objdata"};
    private static final String[] ZIP_THREATS = {"vbaproject.bin", "activex", "oleobject", "macros/"};

    /** Copies in to out; returns the number of threats found. */
    public int sanitize(InputStream in, OutputStream out) throws BleachException {
        try {
            byte[] data = in.readAllBytes();
            out.write(data);
            return threats(data, 0);
        } catch (IOException e) {
            throw new BleachException("Cannot check file: " + e.getMessage(), e);
        }
    }

    private int threats(byte[] data, int depth) throws IOException {
        String latin = new String(data, StandardCharsets.ISO_8859_1);
        if (latin.startsWith("\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1")) {
            String utf16 = new String(data, StandardCharsets.UTF_16LE) + new String(data, 1, data.length - 1, StandardCharsets.UTF_16LE);
            return count(latin, OLE_THREATS) + count(utf16, OLE_THREATS);
        }
        if (latin.startsWith("%PDF")) {
            return count(latin, PDF_THREATS);
        }
        if (latin.startsWith("{\\rtf")) {
            return count(latin, RTF_THREATS);
        }
        if (latin.startsWith("PK\u0003\u0004") && depth < 3) {
            int found = 0;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    found += count(entry.getName().toLowerCase(), ZIP_THREATS);
                    found += threats(zip.readAllBytes(), depth + 1);
                }
            }
            return found;
        }
        return 0;
    }

    private static int count(String text, String[] threats) {
        int found = 0;
        for (String threat : threats) {
            if (text.contains(threat)) {
                found++;
            }
        }
        return found;
    }
}
