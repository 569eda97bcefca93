/*
 * Turns accounting data into downloadable PDF or Excel bytes: trial-balance rows,
 * financial-statement lines (single or comparative), journal lines and ledger movements. Each
 * public method maps its rows to arrays under fixed headers and passes them to one of two private
 * generators. generarPdf lays out a one-line-per-row table over as many Letter pages as needed.
 * generarExcel writes a single sheet: a title, a subtitle, a blank row, a bold header, then the
 * data. The class holds only static constants, so each call builds, serializes and closes its own
 * document, and any IOException is rethrown as UncheckedIOException naming the report title.
 */
package com.garrirex.sabal.api.reportes;

import com.garrirex.sabal.api.contabilidad.BalanceComprobacionService;
import com.garrirex.sabal.api.contabilidad.LibroContableService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Genera documentos descargables (PDF con Apache PDFBox y Excel con Apache POI): balance de comprobación,
 * estados financieros (simples y comparativos) y libros (diario y mayor).
 */
public final class ReporteDocumentoService {

    /**
     * Used as the page margin, the x of the first column, and the base of the bottom limit for
     * page breaks.
     */
    private static final float MARGEN = 40f;
    /**
     * Vertical step between table rows. With 9-point text this leaves a 5-point gap.
     */
    private static final float ALTO_LINEA = 14f;
    /**
     * Letter is 612 by 792 points, so the first baseline is at 792 - 40 = 752 and the usable width
     * is 612 - 2*40 = 532.
     */
    private static final PDRectangle PAGINA = PDRectangle.LETTER;

    /** Balance de comprobación como PDF tabular. */
    public byte[] balancePdf(String nombreEntidad, List<BalanceComprobacionService.SaldoCuenta> filas) {
        String[] encabezados = {"Código", "Cuenta", "Débito", "Crédito", "Saldo"};
        // The widths add up to 520 points, which fits inside the 532-point usable width.
        float[] anchos = {60f, 220f, 80f, 80f, 80f};
        // Amounts go through toString, so the PDF shows that raw representation with no number
        // formatting.
        List<String[]> tabla = filas.stream()
                .map(f -> new String[]{f.codigo(), f.nombre(),
                        f.totalDebito().toString(), f.totalCredito().toString(), f.saldo().toString()})
                .toList();
        return generarPdf("Balance de Comprobación", nombreEntidad, encabezados, anchos, tabla);
    }

    public byte[] balanceExcel(String nombreEntidad, List<BalanceComprobacionService.SaldoCuenta> filas) {
        String[] encabezados = {"Código", "Cuenta", "Naturaleza", "Débito", "Crédito", "Saldo"};
        // Amounts are passed as strings, so generarExcel writes them as text cells rather than
        // numeric ones.
        List<Object[]> tabla = filas.stream()
                .map(f -> new Object[]{f.codigo(), f.nombre(), f.naturaleza(),
                        f.totalDebito().toString(), f.totalCredito().toString(), f.saldo().toString()})
                .toList();
        return generarExcel("Balance de Comprobación", nombreEntidad, encabezados, tabla);
    }

    public byte[] estadoFinancieroPdf(String nombreEntidad, EstadoFinancieroService.Reporte reporte) {
        String[] encabezados = {"", "Importe"};
        // 380 + 100 = 480 points. The first header is empty because that column holds the indented
        // labels.
        float[] anchos = {380f, 100f};
        List<String[]> tabla = reporte.lineas().stream()
                .map(l -> new String[]{"  ".repeat(Math.max(0, l.nivel())) + l.etiqueta(),
                        l.valor() != null ? l.valor().toString() : ""})
                .toList();
        return generarPdf(reporte.nombre(), nombreEntidad, encabezados, anchos, tabla);
    }

    public byte[] estadoFinancieroExcel(String nombreEntidad, EstadoFinancieroService.Reporte reporte) {
        String[] encabezados = {"Nivel", "Concepto", "Importe"};
        List<Object[]> tabla = reporte.lineas().stream()
                .map(l -> new Object[]{l.nivel(), l.etiqueta(), l.valor() != null ? l.valor().toString() : ""})
                .toList();
        return generarExcel(reporte.nombre(), nombreEntidad, encabezados, tabla);
    }

    public byte[] comparativoPdf(String nombreEntidad, EstadoFinancieroService.ReporteComparativo reporte) {
        // The two exercise ids serve as the column titles for the A and B values.
        String[] encabezados = {"", reporte.ejercicioIdA(), reporte.ejercicioIdB(), "Variación"};
        // 260 + 3*90 = 530 points, just under the 532 available.
        float[] anchos = {260f, 90f, 90f, 90f};
        List<String[]> tabla = reporte.lineas().stream()
                .map(l -> new String[]{"  ".repeat(Math.max(0, l.nivel())) + l.etiqueta(),
                        l.valorA() != null ? l.valorA().toString() : "",
                        l.valorB() != null ? l.valorB().toString() : "",
                        l.variacion() != null ? l.variacion().toString() : ""})
                .toList();
        return generarPdf(reporte.nombre() + " — comparativo", nombreEntidad, encabezados, anchos, tabla);
    }

    public byte[] comparativoExcel(String nombreEntidad, EstadoFinancieroService.ReporteComparativo reporte) {
        String[] encabezados = {"Concepto", reporte.ejercicioIdA(), reporte.ejercicioIdB(), "Variación"};
        // Unlike the single Excel statement, the level has no separate column here; it is shown
        // only as indentation inside the concept.
        List<Object[]> tabla = reporte.lineas().stream()
                .map(l -> new Object[]{"  ".repeat(Math.max(0, l.nivel())) + l.etiqueta(),
                        l.valorA() != null ? l.valorA().toString() : "",
                        l.valorB() != null ? l.valorB().toString() : "",
                        l.variacion() != null ? l.variacion().toString() : ""})
                .toList();
        return generarExcel(reporte.nombre() + " — comparativo", nombreEntidad, encabezados, tabla);
    }

    public byte[] libroDiarioPdf(String nombreEntidad, List<LibroContableService.LineaDiario> filas) {
        String[] encabezados = {"Fecha", "No.", "Cuenta", "Concepto", "Débito", "Crédito"};
        // The widths add up to 520 points.
        float[] anchos = {60f, 40f, 160f, 140f, 60f, 60f};
        List<String[]> tabla = filas.stream()
                .map(f -> new String[]{f.fecha().toString(),
                        f.numero() != null ? f.numero().toString() : "",
                        f.cuentaCodigo() + " " + f.cuentaNombre(),
                        f.concepto(),
                        f.debito().esPositivo() ? f.debito().toString() : "",
                        f.credito().esPositivo() ? f.credito().toString() : ""})
                .toList();
        return generarPdf("Libro Diario", nombreEntidad, encabezados, anchos, tabla);
    }

    public byte[] libroDiarioExcel(String nombreEntidad, List<LibroContableService.LineaDiario> filas) {
        String[] encabezados = {"Fecha", "No.", "Serie", "Tipo", "Código cuenta", "Cuenta", "Concepto", "Débito", "Crédito"};
        List<Object[]> tabla = filas.stream()
                .map(f -> new Object[]{f.fecha().toString(), f.numero(), f.serie(), f.tipo(),
                        f.cuentaCodigo(), f.cuentaNombre(), f.concepto(),
                        f.debito().toString(), f.credito().toString()})
                .toList();
        return generarExcel("Libro Diario", nombreEntidad, encabezados, tabla);
    }

    public byte[] libroMayorPdf(String nombreEntidad, String tituloCuenta, List<LibroContableService.MovimientoMayor> filas) {
        String[] encabezados = {"Fecha", "No.", "Concepto", "Débito", "Crédito", "Saldo"};
        // The widths add up to 520 points.
        float[] anchos = {60f, 40f, 200f, 70f, 70f, 80f};
        List<String[]> tabla = filas.stream()
                .map(f -> new String[]{f.fecha().toString(),
                        f.numero() != null ? f.numero().toString() : "",
                        f.concepto(),
                        f.debito().esPositivo() ? f.debito().toString() : "",
                        f.credito().esPositivo() ? f.credito().toString() : "",
                        f.saldoAcumulado().toString()})
                .toList();
        return generarPdf("Libro Mayor — " + tituloCuenta, nombreEntidad, encabezados, anchos, tabla);
    }

    public byte[] libroMayorExcel(String nombreEntidad, String tituloCuenta, List<LibroContableService.MovimientoMayor> filas) {
        String[] encabezados = {"Fecha", "No.", "Serie", "Concepto", "Débito", "Crédito", "Saldo acumulado"};
        List<Object[]> tabla = filas.stream()
                .map(f -> new Object[]{f.fecha().toString(), f.numero(), f.serie(), f.concepto(),
                        f.debito().toString(), f.credito().toString(), f.saldoAcumulado().toString()})
                .toList();
        // The account title also reaches the sheet name, where recortarNombreHoja cleans it and
        // cuts it to 31 characters.
        return generarExcel("Libro Mayor — " + tituloCuenta, nombreEntidad, encabezados, tabla);
    }

    // ───────────────────────────── PDF ─────────────────────────────

    private byte[] generarPdf(String titulo, String subtitulo, String[] encabezados, float[] anchos, List<String[]> filas) {
        // The document must be saved before toByteArray. Try-with-resources closes both the
        // document and the stream on success and on failure.
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream salida = new ByteArrayOutputStream()) {
            dibujarTablaPdf(doc, titulo, subtitulo, encabezados, anchos, filas);
            doc.save(salida);
            return salida.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException("No se pudo generar el PDF de '" + titulo + "': " + e.getMessage(), e);
        }
    }

    private void dibujarTablaPdf(PDDocument doc, String titulo, String subtitulo, String[] encabezados,
                                 float[] anchos, List<String[]> filas) throws IOException {
        PDFont fuente = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        PDFont fuenteNegrita = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        PDPage pagina = new PDPage(PAGINA);
        doc.addPage(pagina);
        PDPageContentStream cs = new PDPageContentStream(doc, pagina);
        // Tracks the baseline as it moves downward; each drawing helper returns the next y.
        float y = PAGINA.getHeight() - MARGEN;

        // Traced from 752: the 13-point title leaves 733, the 10-point subtitle leaves 717, the
        // extra 6 leaves 711, and the header row drawn at 711 leaves 697.
        y = escribirTexto(cs, fuenteNegrita, 13, MARGEN, y, titulo);
        y = escribirTexto(cs, fuente, 10, MARGEN, y, subtitulo);
        y -= 6f;
        y = dibujarFilaTabla(cs, fuenteNegrita, MARGEN, y, anchos, encabezados);
        // Draws a rule 3 points above the next baseline (at 700), just under the header text,
        // spanning the full table width.
        cs.moveTo(MARGEN, y + 3f);
        cs.lineTo(MARGEN + sumaAnchos(anchos), y + 3f);
        cs.stroke();
        // Adds a gap, so the first data row sits at 693.
        y -= 4f;

        for (String[] fila : filas) {
            // Starts a new page when the baseline would fall below 54, which keeps every row above
            // the bottom margin. Continuation pages repeat only the header row, without the title,
            // subtitle or rule.
            if (y < MARGEN + 14f) {
                // The current page's stream must be closed before a stream is opened on the next
                // page.
                cs.close();
                pagina = new PDPage(PAGINA);
                doc.addPage(pagina);
                cs = new PDPageContentStream(doc, pagina);
                y = PAGINA.getHeight() - MARGEN;
                y = dibujarFilaTabla(cs, fuenteNegrita, MARGEN, y, anchos, encabezados);
                y -= 4f;
            }
            // Each row is a single line; text too wide for a cell is truncated, not wrapped.
            y = dibujarFilaTabla(cs, fuente, MARGEN, y, anchos, fila);
        }
        // The last page's stream has to be closed before generarPdf saves the document.
        cs.close();
    }

    /**
     * Draws cells left to right at a fixed 9 points. Values beyond the widths array, or widths
     * beyond the values, are skipped, and a null value prints as empty. It always returns y minus
     * ALTO_LINEA.
     */
    private float dibujarFilaTabla(PDPageContentStream cs, PDFont fuente, float x, float y,
                                   float[] anchos, String[] valores) throws IOException {
        float cursor = x;
        for (int i = 0; i < valores.length && i < anchos.length; i++) {
            String valor = valores[i] == null ? "" : valores[i];
            cs.beginText();
            cs.setFont(fuente, 9);
            cs.newLineAtOffset(cursor, y);
            cs.showText(recortar(valor, anchos[i], fuente, 9));
            cs.endText();
            cursor += anchos[i];
        }
        return y - ALTO_LINEA;
    }

    private float escribirTexto(PDPageContentStream cs, PDFont fuente, int tamano, float x, float y, String texto) throws IOException {
        cs.beginText();
        cs.setFont(fuente, tamano);
        cs.newLineAtOffset(x, y);
        cs.showText(texto == null ? "" : texto);
        cs.endText();
        // The step is the font size plus 6, for example 13 + 6 = 19 for the title.
        return y - (tamano + 6);
    }

    /** Recorta el texto para que quepa en el ancho disponible (evita sobrecargar columnas angostas). */
    private String recortar(String texto, float anchoDisponible, PDFont fuente, int tamano) throws IOException {
        // getStringWidth is in thousandths of the font size, so the width in points is w / 1000 *
        // size. Characters are dropped from the end until the text fits within the column width
        // minus 4 points of padding (36 points for a 40-point column). An empty string ends the
        // loop.
        while (!texto.isEmpty() && (fuente.getStringWidth(texto) / 1000f * tamano) > anchoDisponible - 4f) {
            texto = texto.substring(0, texto.length() - 1);
        }
        return texto;
    }

    /**
     * Used only for the length of the rule under the header.
     */
    private float sumaAnchos(float[] anchos) {
        float total = 0f;
        for (float ancho : anchos) {
            total += ancho;
        }
        return total;
    }

    // ───────────────────────────── Excel ─────────────────────────────

    private byte[] generarExcel(String titulo, String subtitulo, String[] encabezados, List<Object[]> filas) {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream salida = new ByteArrayOutputStream()) {
            XSSFSheet hoja = wb.createSheet(recortarNombreHoja(titulo));
            // One bold style is shared by the title cell and every header cell.
            Font negrita = wb.createFont();
            negrita.setBold(true);
            CellStyle estiloTitulo = wb.createCellStyle();
            estiloTitulo.setFont(negrita);

            int filaIdx = 0;
            Row filaTitulo = hoja.createRow(filaIdx++);
            Cell celdaTitulo = filaTitulo.createCell(0);
            celdaTitulo.setCellValue(titulo);
            celdaTitulo.setCellStyle(estiloTitulo);
            Row filaSub = hoja.createRow(filaIdx++);
            filaSub.createCell(0).setCellValue(subtitulo);
            // Row index 2 is never created, so the header lands on row 3 and the data starts at
            // row 4.
            filaIdx++; // fila en blanco separando encabezado de tabla

            Row filaEncabezado = hoja.createRow(filaIdx++);
            for (int c = 0; c < encabezados.length; c++) {
                Cell celda = filaEncabezado.createCell(c);
                celda.setCellValue(encabezados[c]);
                celda.setCellStyle(estiloTitulo);
            }
            for (Object[] fila : filas) {
                Row r = hoja.createRow(filaIdx++);
                // Iterates over each row's own length, so a row longer than the header still
                // writes all its cells.
                for (int c = 0; c < fila.length; c++) {
                    Object valor = fila[c];
                    Cell celda = r.createCell(c);
                    // A null becomes a blank cell, a Number becomes a numeric cell via
                    // doubleValue, and anything else becomes text via String.valueOf.
                    if (valor == null) {
                        celda.setBlank();
                    } else if (valor instanceof Number n) {
                        celda.setCellValue(n.doubleValue());
                    } else {
                        celda.setCellValue(String.valueOf(valor));
                    }
                }
            }
            // Only as many columns as there are headers are auto-sized.
            for (int c = 0; c < encabezados.length; c++) {
                hoja.autoSizeColumn(c);
            }
            wb.write(salida);
            return salida.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException("No se pudo generar el Excel de '" + titulo + "': " + e.getMessage(), e);
        }
    }

    /** Excel no permite ':', '\', '/', '?', '*', '[' ']' en el nombre de hoja y limita a 31 caracteres. */
    private String recortarNombreHoja(String nombre) {
        // Each forbidden character becomes a space, then leading and trailing blanks are stripped.
        // For example, "Libro Mayor — 1105: Caja" becomes "Libro Mayor — 1105  Caja", which is
        // then cut to its first 31 characters.
        String limpio = nombre.replaceAll("[\\\\/*\\[\\]:?]", " ").strip();
        return limpio.length() > 31 ? limpio.substring(0, 31) : limpio;
    }
}
