/*
 * Produces a narrow till receipt in two forms: drawInvoice paints it onto a JavaFX canvas 8 cm
 * wide, and drawESCInvoice emits a byte stream of printer control sequences and ISO-8859-1 text.
 * The constructor replaces a null note and a null TIN with empty strings and builds the address
 * line in advance. Both renderers then write the same sequence of header, items and totals.
 * calcCanvasHeight predicts the canvas height from the item count, the discount lines and the
 * note, so its increments must stay in step with the y advances in drawInvoice. Line prices are
 * recomputed per item with PriceCalculator, while the totals arrive preformatted.
 */
package com.zalvotor.ui.print;

import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.core.util.OrganizationDetail;
import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.Address;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.util.PriceCalculator;

import com.zalvotor.ui.util.MvvmFX;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class Invoice {
    private final Organization org;
    private final OrganizationDetail orgDetail;
    private final Member member;

    /**
     * Holds the city, street and street number joined by ", ". Both renderers print it centred
     * under the organization name.
     */
    private final String addressInfo;
    private final String orderNumber;
    private final String sum;
    private final String totalAmount;
    private final String totalDiscount;
    private final String paidAmount;
    private final String change;
    private final String tax;
    private final String note;

    private final List<Item> itemList;

    public Invoice(Organization org, OrganizationDetail detail, Member member, String orderNumber, String sum,
                   String totalAmount, String totalDiscount, String paidAmount, String change, String tax,
                   String note, List<Item> itemList) {
        this.org = org;
        this.orgDetail = detail;
        this.member = member;
        this.orderNumber = orderNumber;
        this.sum = sum;
        this.totalAmount = totalAmount;
        this.totalDiscount = totalDiscount;
        this.paidAmount = paidAmount;
        this.change = change;
        this.tax = tax;
        // A null note becomes empty, so the isBlank checks in calcCanvasHeight and in both
        // renderers never meet null.
        this.note = note == null ? "" : note;
        this.itemList = itemList;

        // Writes the empty TIN back onto the Organization object that was passed in, so other
        // holders of that object see the change. Both renderers print or encode the TIN and need a
        // non-null string.
        if (org.getTin() == null) org.setTin("");
        Address address = orgDetail.getAddress();
        addressInfo = String.format("%s, %s, %s",
                address.getCity(), address.getStreet(), address.getStreetNumber());
    }

    /**
     * Mirrors drawInvoice. The header ends at 160 (30 + 130), each item adds 20 plus 10 more with
     * a discount, the totals and footer take 180, a note adds 30 more, and 20 is added as a bottom
     * margin. Example: two items, one of them discounted, with no note, give 160 + 50 + 180 + 20 =
     * 410.
     */
    private double calcCanvasHeight() {
        double currentY = 30.0;
        currentY += 130.0;

        for (Item item : itemList) {
            currentY += 20.0;
            // Uses the same truncating test as drawInvoice, so a discount of 0.75 adds no height
            // and draws no line.
            if (item.discount.intValue() > 0) {
                currentY += 10;
            }
        }

        currentY += 180.0;

        if (!note.isBlank()) {
            currentY += 30.0;
        }

        return currentY + 20;
    }

    public Canvas drawInvoice() {
        // 8 cm / 2.54 × 72 ≈ 226.8 units wide. Only the height depends on the content.
        double width = convertCMToPixels(8.0);

        Canvas canvas = new Canvas(width, calcCanvasHeight());
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setFontSmoothingType(FontSmoothingType.GRAY);
        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, gc.getCanvas().getWidth(), gc.getCanvas().getHeight());

        gc.setFont(Font.font("Arial", 9));
        gc.setFill(Color.BLACK);

        try {
            // A 20-unit margin on each side; right is the edge that right-aligned text ends at.
            double x = 20;
            double right = gc.getCanvas().getWidth() - 20;
            int nextLine = 30;

            // Centres the text between 0 and right. With a width of 226.8, right is 206.8, so a
            // name 100 units wide starts at 53.4.
            gc.fillText(org.getName(), (right - getTextWidth(gc, org.getName())) / 2, nextLine);
            nextLine += 10;
            gc.fillText(addressInfo, (right - getTextWidth(gc, addressInfo)) / 2, nextLine);
            nextLine += 30;

            gc.fillText(MvvmFX.i18n("Invoice.tin"), x, nextLine);
            gc.fillText(org.getTin(), right - getTextWidth(gc, org.getTin()), nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("Invoice.orderNumber"), x, nextLine);
            gc.fillText(orderNumber, right - getTextWidth(gc, orderNumber), nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("Invoice.date"), x, nextLine);
            String dt = ZonedDateTime.now().format(TimeUtil.LOCAL_DATE_TIME);
            gc.fillText(dt, right - getTextWidth(gc, dt), nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("Invoice.cashier"), x, nextLine);
            gc.fillText(member.getFirstName(), right - getTextWidth(gc, member.getFirstName()), nextLine);
            // Advances only 10 here, so the rule sits just under the cashier line and the items
            // start 20 below it, at y 160, which is the header height calcCanvasHeight assumes.
            nextLine += 10;

            // Horizontal line
            gc.strokeLine(x, nextLine, right, nextLine);
            nextLine += 20;

            for (Item item : itemList) {
                BigDecimal total = PriceCalculator.calculateAmount(
                        item.price, item.measurementUnitValue, item.bundle
                );
                total = total.add(PriceCalculator.calculateTax(item.taxRate, total));

                BigDecimal itemPrice = item.price.add(
                        PriceCalculator.calculateTax(item.taxRate, item.price)
                );

                // Builds quantity, '*', unit price, '=' and line total. A Double quantity of 2
                // prints as "2.0".
                String price = item.measurementUnitValue + "*"
                        + CurrencyUtil.format(itemPrice)
                        + "=" + CurrencyUtil.format(total);

                // Each item takes two rows: the title on the left, then the price string
                // right-aligned 10 below it.
                gc.fillText(item.bundle.getTitle(), x, nextLine);
                nextLine += 10;
                gc.fillText(price, right - getTextWidth(gc, price), nextLine);
                nextLine += 10;

                if (item.discount.intValue() > 0) {
                    String discount = MvvmFX.i18n("Invoice.discount") +
                            CurrencyUtil.format(item.discount);
                    gc.fillText(discount, right - getTextWidth(gc, discount), nextLine);
                    nextLine += 10;
                }
            }

            gc.strokeLine(x, nextLine, right, nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("Invoice.sum"), x, nextLine);
            gc.fillText(sum, right - getTextWidth(gc, sum), nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("Invoice.totalDiscount"), x, nextLine);
            gc.fillText(totalDiscount, right - getTextWidth(gc, totalDiscount), nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("Invoice.totalAmount"), x, nextLine);
            gc.fillText(totalAmount, right - getTextWidth(gc, totalAmount), nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("Invoice.tax"), x, nextLine);
            gc.fillText(tax, right - getTextWidth(gc, tax), nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("Invoice.paidAmount"), x, nextLine);
            gc.fillText(paidAmount, right - getTextWidth(gc, paidAmount), nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("Invoice.change"), x, nextLine);
            gc.fillText(change, right - getTextWidth(gc, change), nextLine);
            nextLine += 30;

            // The switch to bold 12 comes after every 9-point measurement above, and the thank-you
            // text is then measured in this larger font so it is centred correctly.
            gc.setFont(Font.font("Arial", FontWeight.BOLD, 12));
            String thankYou = MvvmFX.i18n("Invoice.thankYou");
            gc.fillText(thankYou, (right - getTextWidth(gc, thankYou)) / 2, nextLine);

            if (!note.isBlank()) {
                gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));
                // The note is drawn 30 below the thank-you line and uses the 30 units that
                // calcCanvasHeight adds for it.
                gc.fillText(note, (right - getTextWidth(gc, note)) / 2, nextLine + 30);
            }
        } catch (Exception e) {
            // On failure the partly drawn canvas is still returned.
            e.printStackTrace();
        }

        return canvas;
    }

    /**
     * Builds the whole receipt in memory, in the same order as drawInvoice. Each text fragment is
     * encoded as ISO-8859-1, and characters outside that set become '?'. Alignment sequences are
     * written before the header, the body and the footer.
     */
    public byte[] drawESCInvoice() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // Initialize printer (Reset)
            stream.write(new byte[]{0x1B, 0x40});

            // Center for header
            stream.write(new byte[]{0x1B, 0x61, 0x01});
            stream.write(org.getName().getBytes(StandardCharsets.ISO_8859_1));
            stream.write('\n');
            stream.write(addressInfo.getBytes(StandardCharsets.ISO_8859_1));
            stream.write('\n');

            // Left align
            stream.write(new byte[]{0x1B, 0x61, 0x00});
            // Each row puts a label on the left and pads its value out to column 42; see
            // printRightAlignedText.
            printRightAlignedText(stream, MvvmFX.i18n("Invoice.tin"), org.getTin());
            printRightAlignedText(stream, MvvmFX.i18n("Invoice.orderNumber"), orderNumber);
            String dt = ZonedDateTime.now().format(TimeUtil.LOCAL_DATE_TIME);
            printRightAlignedText(stream, MvvmFX.i18n("Invoice.date"), dt);
            printRightAlignedText(stream, MvvmFX.i18n("Invoice.cashier"), member.getFirstName());
            stream.write("-----------------------------\n".getBytes(StandardCharsets.ISO_8859_1));

            for (Item item : itemList) {
                BigDecimal total = PriceCalculator.calculateAmount(
                        item.price, item.measurementUnitValue, item.bundle
                );
                total = total.add(PriceCalculator.calculateTax(item.taxRate, total));

                BigDecimal itemPrice = item.price.add(
                        PriceCalculator.calculateTax(item.taxRate, item.price)
                );

                String price = item.measurementUnitValue + "*"
                        + CurrencyUtil.format(itemPrice)
                        + "=" + CurrencyUtil.format(total);

                stream.write(item.bundle.getTitle().getBytes(StandardCharsets.ISO_8859_1));
                stream.write('\n');

                // An empty label pushes the price string to the right edge of the 42-column line.
                printRightAlignedText(stream, "", price);

                if (item.discount.intValue() > 0) {
                    String discount = MvvmFX.i18n("Invoice.discount")
                            + CurrencyUtil.format(item.discount);

                    printRightAlignedText(stream, "", discount);
                }
            }

            stream.write("-----------------------------\n".getBytes(StandardCharsets.ISO_8859_1));
            printRightAlignedText(stream, MvvmFX.i18n("Invoice.sum"), sum);
            printRightAlignedText(stream, MvvmFX.i18n("Invoice.totalDiscount"), totalDiscount);
            printRightAlignedText(stream, MvvmFX.i18n("Invoice.totalAmount"), totalAmount);
            printRightAlignedText(stream, MvvmFX.i18n("Invoice.tax"), tax);
            printRightAlignedText(stream, MvvmFX.i18n("Invoice.paidAmount"), paidAmount);
            printRightAlignedText(stream, MvvmFX.i18n("Invoice.change"), change);
            stream.write('\n');

            // Center align for footer
            stream.write(new byte[]{0x1B, 0x61, 0x01});
            stream.write(MvvmFX.i18n("Invoice.thankYou").getBytes(StandardCharsets.ISO_8859_1));
            stream.write('\n');
            if (!note.isBlank()) {
                stream.write(note.getBytes(StandardCharsets.ISO_8859_1));
                stream.write('\n');
            }
            stream.write('\n');
            // Feed paper and partial cut
            stream.write(new byte[]{0x1D, 0x56, 0x42, 0x00});

        } catch (Exception e) {
            // A failure stops the writing, but the bytes produced so far are still returned, so
            // the output may end before the closing feed and cut.
            e.printStackTrace();
        }

        return stream.toByteArray();
    }

    /**
     * Pads with spaces so that the pair fills 42 characters. For example, "Sum" (3) and "12.50"
     * (5) get 34 spaces between them. When the pair is 42 characters or longer, a single space
     * separates them and the line runs past the width. Lengths count chars, which match the bytes
     * written because ISO-8859-1 writes one byte per char.
     */
    private void printRightAlignedText(ByteArrayOutputStream stream, String leftText, String rightText) throws IOException {
        int lineWidth = 42;
        int rightTextWidth = rightText.length();
        int leftTextWidth = leftText.length();
        int padding = lineWidth - (leftTextWidth + rightTextWidth);

        stream.write(leftText.getBytes(StandardCharsets.ISO_8859_1));
        if (padding > 0) {
            for (int i = 0; i < padding; i++) stream.write(' ');
        } else {
            stream.write(' ');
        }
        stream.write(rightText.getBytes(StandardCharsets.ISO_8859_1));
        stream.write('\n');
    }

    /**
     * Same measurement as DeliveryNote: a detached Text node in the current font, so it must
     * follow the matching setFont.
     */
    private double getTextWidth(GraphicsContext gc, String text) {
        Font font = gc.getFont();
        Text helper = new Text(text);
        helper.setFont(font);

        return helper.getLayoutBounds().getWidth();
    }

    private double convertCMToPixels(double cm) {
        double inches = cm / 2.54;
        return inches * 72;
    }

    /**
     * A line item with final, package-private fields that the renderers in this package read
     * directly. discount, price and the numeric values are dereferenced without null checks, so
     * callers must supply every one of them.
     */
    public static class Item {
        final Bundle bundle;
        final BigDecimal price;
        final BigDecimal discount;
        final Double measurementUnitValue;
        final Double taxRate;

        public Item(Bundle bundle, BigDecimal price, BigDecimal discount, Double measurementUnitValue,
                    Double taxRate) {
            this.bundle = bundle;
            this.price = price;
            this.discount = discount;
            this.measurementUnitValue = measurementUnitValue;
            this.taxRate = taxRate;
        }
    }
}
