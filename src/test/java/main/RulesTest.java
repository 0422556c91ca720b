package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import gui.Slownie;
import gui.TextControl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: amounts in words, the amount fields, invoice numbers. */
class RulesTest {
    @TempDir
    Path dir;

    @Test
    void amountsInWordsTakeTheGrammaticalFormOfTheirLastDigits() {
        String[][] cases = {{"1", "jeden złoty zero groszy"}, {"2", "dwa złote zero groszy"},
            {"5", "pięć złotych zero groszy"}, {"12", "dwanaście złotych zero groszy"},
            {"22", "dwadzieścia dwa złote zero groszy"}, {"112", "sto dwanaście złotych zero groszy"},
            {"0.01", "zero złotych jeden grosz"}, {"0.22", "zero złotych dwadzieścia dwa grosze"},
            {"0.12", "zero złotych dwanaście groszy"}, {"5000", "pięć tysięcy złotych zero groszy"},
            {"1234567.89", "jeden milion dwieście trzydzieści cztery tysiące pięćset sześćdziesiąt siedem złotych "
                + "osiemdziesiąt dziewięć groszy"}};
        for (String[] c : cases)
            assertEquals(c[1], Slownie.slownie(new BigDecimal(c[0])), c[0]);
        assertEquals("dwanaście złotych pięćdziesiąt groszy", Slownie.slownie("12,50"));
        assertEquals("zero złotych zero groszy", Slownie.slownie("abc"));
    }

    @Test
    void amountFieldsRoundParseAndRefuseWhatIsNoNumber() {
        Display display = new Display();
        try {
            Shell shell = new Shell(display);
            TextControl money = new TextControl(shell, SWT.BORDER);
            money.setType(TextControl.MONEY);
            TextControl real = new TextControl(shell, SWT.BORDER);
            real.setType(TextControl.REAL);
            TextControl percent = new TextControl(shell, SWT.BORDER);
            percent.setType(TextControl.PERCENT);
            List<String> r = new ArrayList<>();
            for (String v : new String[] {"12,345", "12,", "", "7.5"}) {
                money.setText(v);
                r.add(money.getText());
            }
            money.setText("1,2,3");
            r.add(money.getText());
            money.setText("1a");
            r.add(money.getText());
            for (String v : new String[] {"2,000", "2,5", "1,0005"}) {
                real.setText(v);
                r.add(real.getText());
            }
            for (String v : new String[] {"150", "7", "x"}) {
                percent.setText(v);
                r.add(percent.getText());
            }
            assertEquals(List.of("12,35", "12,00", "0,00", "7,50", "7,50", "7,50", "2", "2,500", "1,001", "100", "7",
                    "7"), r);
            assertEquals(new BigDecimal("7.50"), money.getBigDecimal());
        } finally {
            display.dispose();
        }
    }

    @Test
    void invoiceNumbersCountPerYearOrMonthAndRegisterAndTakeAChosenNumber() {
        DB db = new DB("jdbc:sqlite:" + dir.resolve("faktury.db"), null, null);
        List<String> r = new ArrayList<>();
        r.add(db.getNumerFaktury("2026-03-05"));
        r.add(db.getNumerFaktury("2026-03-05", true));
        r.add(db.getNumerFaktury("2026-03-05", true));
        r.add(db.getNumerFaktury("2027-01-02"));
        r.add(db.getNumerFaktury(""));
        db.getUstawienia().setProperty("rejestr", "REJ");
        db.getUstawienia().setProperty("rokmiesiac", "(miesiąc)/(rok)");
        r.add(db.getNumerFaktury("2026-03-05", true));
        r.add(db.getNumerFaktury("2026-03-05", true, "7"));
        r.add(db.getNumerFaktury("2026-03-05"));
        r.add(db.getNumerFaktury("2026-04-01"));
        db.getUstawienia().setProperty("rejestr", "");
        r.add(db.getNumerFaktury("2026-04-01"));
        db.getUstawienia().setProperty("rokmiesiac", "(rok)");
        r.add(db.getNumerFaktury("2026-04-01"));
        assertEquals(List.of("1/2026", "1/2026", "2/2026", "1/2027", "", "1/REJ/03/2026", "7/REJ/03/2026",
                "8/REJ/03/2026", "1/REJ/04/2026", "1/04/2026", "3/2026"), r);
        db.close();
    }
}
