/*
 * Lays out a printed invoice on Letter pages with PDFBox and returns the saved PDF as bytes.
 * generar writes from top to bottom with a y cursor in points that each escribir call lowers by
 * one line height. It then writes the item table, adding pages through nuevaPagina when the cursor
 * reaches the bottom margin, and ends with the totals block. Text uses the built-in Helvetica and
 * Helvetica Bold fonts, so no font file is loaded.
 */
package com.garrirex.sabal.api.facturacion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Genera el PDF de una factura con PDFBox: texto plano en páginas
 * tamaño carta, con los datos del emisor, de la factura y del cliente, la
 * tabla de líneas y los totales.
 */
public final class FacturaPdfService {

    /**
     * Margin and line height are in PDF points; with Letter at 792 points tall, writing starts at
     * y = 752 and a new page is taken once y drops under 40.
     */
    private static final float MARGEN = 40;
    private static final float ALTO_LINEA = 14;
    private static final PDRectangle PAGINA = PDRectangle.LETTER;

    public byte[] generar(FacturaService.DatosFacturaImpresa d) {
        try (var doc = new PDDocument()) {
            var pagina = new PDPage(PAGINA);
            doc.addPage(pagina);
            PDFont fuente = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDFont fuenteNegrita = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);

            // Kept in a variable because nuevaPagina swaps it for the new page's stream; the
            // finally block then closes whichever stream is current.
            var cs = new PDPageContentStream(doc, pagina);
            try {
                float y = PAGINA.getHeight() - MARGEN;
                y = escribir(cs, fuenteNegrita, 16, MARGEN, y, d.nombreEmisor());
                y = escribir(cs, fuente, 10, MARGEN, y, "NIT: "
                        + valorOTexto(d.nitEmisor())
                        + (d.reeupEmisor() != null ? "   REEUP/RNC: " + d.reeupEmisor() : ""));
                y -= ALTO_LINEA;
                y = escribir(cs, fuenteNegrita, 12, MARGEN, y,
                        "FACTURA" + (d.serie() != null ? " " + d.serie() : "") + "-"
                                + valorOTexto(d.numero()));
                y = escribir(cs, fuente, 10, MARGEN, y,
                        "Fecha: " + d.fecha());
                y = escribir(cs, fuente, 10, MARGEN, y,
                        "Moneda: " + d.moneda()
                                + (d.tasaCambio() != null ? "   Tasa de cambio: " + d.tasaCambio()
                                        : ""));
                y -= ALTO_LINEA;
                y = escribir(cs, fuenteNegrita, 11, MARGEN, y, "Cliente");
                y = escribir(cs, fuente, 10, MARGEN, y,
                        d.nombreReceptor() + (d.nitReceptor() != null && !d.nitReceptor().isBlank()
                                ? "   NIT: " + d.nitReceptor() : ""));
                y -= ALTO_LINEA;

                // Tabla de líneas: columnas de ancho fijo, sin ajuste de texto
                // dentro de la celda.
                float[] anchos = {230, 70, 90, 90};
                String[] encabezados = {"Descripción", "Cantidad", "Precio unit.", "Importe"};
                cs.setFont(fuenteNegrita, 10);
                // Headers start at x = 40, 270, 340 and 430, the running sums of the widths, and
                // every row reuses the same offsets.
                float x = MARGEN;
                for (int i = 0; i < encabezados.length; i++) {
                    cs.beginText();
                    cs.newLineAtOffset(x, y);
                    cs.showText(encabezados[i]);
                    cs.endText();
                    x += anchos[i];
                }
                y -= ALTO_LINEA;
                cs.setFont(fuente, 10);
                // A row that would fall below the bottom margin starts a new page.
                for (var l : d.lineas()) {
                    if (y < MARGEN) {
                        cs = nuevaPagina(doc, cs);
                        // A new content stream carries no font state, so the row font must be set
                        // again before showText.
                        cs.setFont(fuente, 10);
                        y = PAGINA.getHeight() - MARGEN;
                    }
                    x = MARGEN;
                    // Descriptions over 42 characters are cut so the text stays inside its
                    // 230-point column.
                    String[] fila = {recortar(l.descripcion(), 42), l.cantidad().toPlainString(),
                            l.precioUnitario().toString(), l.importe().toString()};
                    for (int i = 0; i < fila.length; i++) {
                        cs.beginText();
                        cs.newLineAtOffset(x, y);
                        cs.showText(fila[i]);
                        cs.endText();
                        x += anchos[i];
                    }
                    y -= ALTO_LINEA;
                }

                y -= ALTO_LINEA;
                // The totals take three lines, so they move to a fresh page unless all three fit
                // above the margin: at y = 60, 60 - 28 = 32 < 40 forces the break. No setFont is
                // needed here because escribir sets the font on each call.
                if (y - 2 * ALTO_LINEA < MARGEN) {
                    cs = nuevaPagina(doc, cs);
                    y = PAGINA.getHeight() - MARGEN;
                }
                y = escribir(cs, fuente, 10, 340, y, "Subtotal: " + d.subtotal());
                y = escribir(cs, fuente, 10, 340, y, "Impuesto (4.1, 805-809): " + d.impuesto());
                y = escribir(cs, fuenteNegrita, 11, 340, y, "Total: " + d.total());
            } finally {
                cs.close();
            }

            // The bytes are produced only after the last stream is closed, while the document is
            // still open.
            var salida = new ByteArrayOutputStream();
            doc.save(salida);
            return salida.toByteArray();
        } catch (IOException e) {
            // Any PDFBox I/O failure surfaces as an unchecked exception, so callers need no throws
            // clause.
            throw new UncheckedIOException(
                    "No se pudo generar el PDF de la factura: " + e.getMessage(), e);
        }
    }

    private PDPageContentStream nuevaPagina(PDDocument doc, PDPageContentStream cs)
            throws IOException {
        // Closing first finishes the current page's content before the next page and its stream
        // are created.
        cs.close();
        var pagina = new PDPage(PAGINA);
        doc.addPage(pagina);
        return new PDPageContentStream(doc, pagina);
    }

    private float escribir(PDPageContentStream cs, PDFont fuente, float tamano, float x, float y,
            String texto) throws IOException {
        cs.beginText();
        // The font is set inside every text block so callers can mix sizes and weights; a null
        // text is drawn as empty.
        cs.setFont(fuente, tamano);
        cs.newLineAtOffset(x, y);
        cs.showText(texto == null ? "" : texto);
        cs.endText();
        // Returns the cursor one line lower, which callers store to place the next line.
        return y - ALTO_LINEA;
    }

    private String valorOTexto(Object valor) {
        // Null becomes the fixed placeholder; any other value uses toString.
        return valor == null ? "(sin NIT)" : valor.toString();
    }

    private String recortar(String texto, int maximo) {
        // Keeps the result at maximo characters: a 50-character description with maximo 42 becomes
        // its first 41 characters plus the ellipsis.
        return texto.length() > maximo ? texto.substring(0, maximo - 1) + "…" : texto;
    }
}
