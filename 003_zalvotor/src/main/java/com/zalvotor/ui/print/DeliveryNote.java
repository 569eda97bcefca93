/*
 * Renders an A4 delivery note onto a JavaFX canvas for printing. The constructor stores the line
 * items and the totals, which arrive already formatted and are printed as given. It also sizes the
 * canvas by converting millimetres at 72 units per inch. drawDeliveryNote then paints the header,
 * the item table and the totals from top to bottom, advancing a running y coordinate, and returns
 * the same canvas on each call. Right-aligned text is placed by measuring it in the current font,
 * so each width lookup must come after the setFont it should match.
 */
package com.zalvotor.ui.print;

import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.util.PriceCalculator;

import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class DeliveryNote {
    private final static double A4_WIDTH_MM = 210;
    private final static double A4_HEIGHT_MM = 297;

    private final Organization org;
    private final Member member;
    private final Customer customer;
    private final String orderNumber;
    private final String sum;
    private final String totalAmount;
    private final String totalDiscount;
    private final String paidAmount;
    private final String change;
    private final String tax;
    /**
     * Items use Invoice's nested type, whose package-private fields are read directly here.
     */
    private final List<Invoice.Item> itemList;

    private final Canvas canvas;

    public DeliveryNote(Organization org, Member member, Customer customer, String orderNumber, String sum,
                        String totalAmount, String totalDiscount, String paidAmount, String change, String tax,
                        List<Invoice.Item> itemList) {
        this.org = org;
        this.member = member;
        this.customer = customer;
        this.orderNumber = orderNumber;
        this.sum = sum;
        this.totalAmount = totalAmount;
        this.totalDiscount = totalDiscount;
        this.paidAmount = paidAmount;
        this.change = change;
        this.tax = tax;
        this.itemList = itemList;

        // 210 mm / 25.4 × 72 ≈ 595.3 and 297 mm gives ≈ 841.9: an A4 page in points.
        double width = convertMMToPixels(A4_WIDTH_MM);
        double height = convertMMToPixels(A4_HEIGHT_MM);
        canvas = new Canvas(width, height);
    }

    /**
     * Each call first paints the whole canvas white, so drawing again replaces earlier output
     * instead of layering text on it. The printed date is taken at draw time, not at construction.
     */
    public Canvas drawDeliveryNote() {

        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setFontSmoothingType(FontSmoothingType.GRAY);
        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, gc.getCanvas().getWidth(), gc.getCanvas().getHeight());

        gc.setFill(Color.BLACK);

        // Any failure while drawing, such as a null field, is printed, and the partly drawn canvas
        // is still returned.
        try {
            double x = 40;
            // Right-aligned values end 60 units before the page edge, while left text starts at
            // 40.
            double right = gc.getCanvas().getWidth() - 60;

            gc.setFont(Font.font("Arial", FontWeight.BOLD, 18));
            gc.fillText(MvvmFX.i18n("DeliveryNote.title"), x, 30);

            gc.setFont(Font.font("Arial", 12));
            String dt = MvvmFX.i18n("DeliveryNote.date") + " " +
                    ZonedDateTime.now().format(TimeUtil.LOCAL_DATE_TIME);
            gc.fillText(dt, right - getTextWidth(gc, dt), 30);

            String on = MvvmFX.i18n("DeliveryNote.orderNumber") + " " + orderNumber;
            gc.fillText(on, right - getTextWidth(gc, on), 50);

            String cashier = MvvmFX.i18n("DeliveryNote.cashier") + " " + member.getFirstName();
            gc.fillText(cashier, right - getTextWidth(gc, cashier), 70);

            gc.fillText(MvvmFX.i18n("DeliveryNote.from") + ": " + org.getName(), x, 100);

            // With no customer, a blank line is printed in place of the recipient's name.
            String to = MvvmFX.i18n("DeliveryNote.to") + ": " +
                    (customer != null ? customer.getName() : "____________");
            gc.fillText(to, right - getTextWidth(gc, to), 100);

            // Horizontal line
            gc.strokeLine(x, 120, right, 120);

            // The column x positions are fixed, and the item rows below reuse them so headings and
            // values line up.
            gc.fillText(MvvmFX.i18n("DeliveryNote.item"), 50, 140);
            gc.fillText(MvvmFX.i18n("DeliveryNote.qty"), 300, 140);
            gc.fillText(MvvmFX.i18n("DeliveryNote.price"), 360, 140);
            gc.fillText(MvvmFX.i18n("DeliveryNote.totalAmount"), 460, 140);

            gc.strokeLine(x, 160, right, 160);

            // Rows start 20 below the header rule. Each row adds 20, plus 15 when a discount line
            // follows it.
            int nextLine = 180;
            for (Invoice.Item item : itemList) {
                // The line total is the PriceCalculator amount plus calculateTax of that amount.
                // The unit price gets its own calculateTax added the same way, so both columns are
                // computed on the same basis.
                BigDecimal total = PriceCalculator.calculateAmount(
                        item.price, item.measurementUnitValue, item.bundle
                );
                total = total.add(PriceCalculator.calculateTax(item.taxRate, total));

                BigDecimal itemPrice = item.price.add(
                        PriceCalculator.calculateTax(item.taxRate, item.price)
                );

                gc.fillText(item.bundle.getTitle(), 50, nextLine);
                gc.fillText(item.measurementUnitValue.toString(), 300, nextLine);
                gc.fillText(CurrencyUtil.format(itemPrice), 360, nextLine);
                gc.fillText(CurrencyUtil.format(total), 460, nextLine);

                // intValue truncates, so a discount below 1, such as 0.75, gives 0 and no discount
                // line is drawn.
                if (item.discount.intValue() > 0) {
                    nextLine += 15;
                    String discount = MvvmFX.i18n("DeliveryNote.discount") +
                            CurrencyUtil.format(item.discount);
                    gc.fillText(discount, right - getTextWidth(gc, discount), nextLine);
                }

                nextLine += 20;
            }

            // Final horizontal line
            gc.strokeLine(x, nextLine, right, nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("DeliveryNote.sum"), x, nextLine);
            gc.fillText(sum, right - getTextWidth(gc, sum), nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("DeliveryNote.totalDiscount"), x, nextLine);
            gc.fillText(totalDiscount, right - getTextWidth(gc, totalDiscount), nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("DeliveryNote.tax"), x, nextLine);
            gc.fillText(tax, right - getTextWidth(gc, tax), nextLine);
            nextLine += 30;

            // The bold font is set before totalAmount is measured, so its right edge lines up with
            // the bold text.
            gc.setFont(Font.font("Arial", FontWeight.BOLD, 16));
            gc.fillText(MvvmFX.i18n("DeliveryNote.totalAmount"), x, nextLine);
            gc.fillText(totalAmount, right - getTextWidth(gc, totalAmount), nextLine);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return canvas;
    }

    /**
     * Uses 72 units per inch, so canvas units equal points.
     */
    private double convertMMToPixels(double mm) {
        double inches = mm / 25.4;
        return inches * 72;
    }

    /**
     * Measures the text by laying out a detached Text node in the context's current font, so the
     * result is only correct if setFont was called first.
     */
    private double getTextWidth(GraphicsContext gc, String text) {
        Font font = gc.getFont();
        Text helper = new Text(text);
        helper.setFont(font);
        return helper.getLayoutBounds().getWidth();
    }


}
