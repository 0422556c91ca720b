/*
 * Runs the sales reports on invoices seeded before startup and checks the HTML each report builds,
 * along with saving, printing and a read error. The raport helper fills the range dialog, and
 * RaportDlg's html field is read on the UI thread. The AfterEach exit closes the instance each
 * test starts.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import gui.DatePickerCombo;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RaportTest {
    @TempDir
    Path dir;
    Ui ui;

    @AfterEach
    void exit() throws Exception {
        ui.exit();
    }

    /** Chooses the report's range and rows per page. */
    void raport(String menu, String od, String dO, String wierszy) {
        ui.menu("Raport", menu);
        Shell s = ui.shell("Raport: Sprzedaż");
        ui.run(() -> {
            List<DatePickerCombo> daty = Ui.find(s, DatePickerCombo.class, new ArrayList<>());
            // Both dates are set as yyyy-MM-dd text in the dialog's two date pickers.
            daty.get(0).setText(od);
            daty.get(1).setText(dO);
        });
        // The one text field takes the rows per page.
        ui.type(s, wierszy);
        ui.close(s, "OK");
    }

    @Test
    @Order(1) // the first start of this test class's process: see Ui
    void vatSalesRegisterSumsPerRateAndPageWithCarryThenSavesAndPrints() throws Exception {
        Path file = dir.resolve("faktury.db");
        Ui.settings(file, Ui.SELLER);
        Ui.zapisz(file, "1/2026", "2026-03-01", 0, "Alfa", "100,00", "23%");
        Ui.zapisz(file, "2/2026", "2026-03-02", 0, "Beta", "54,00", "8%");
        // Beta's 54,00 becomes a gross price, which at 8% is 50,00 net and 4,00 VAT.
        Ui.sql(file, "update fakturatowar set rodzaj_ceny='brutto' where cena='54,00'");
        Ui.zapisz(file, "3/2026", "2026-03-03", 0, "Gamma", "10,00", "23%");
        // Delta is dated April, outside the March range, so it must not appear.
        Ui.zapisz(file, "4/2026", "2026-04-01", 0, "Delta", "999,00", "23%");
        ui = new Ui(file);
        ui.main();
        // At two rows per page the three March invoices take two pages.
        raport("Sprzedaż VAT", "2026-03-01", "2026-03-31", "2");
        RaportDlg r = ui.window("Raport - Wydruk");
        String html = ui.sync(() -> r.html);
        // Page 1 holds Alfa and Beta: 100,00 + 50,00 = 150,00 net and 23,00 + 4,00 = 27,00 VAT,
        // 177,00 gross, carried to page 2. Adding Gamma's 10,00 + 2,30 gives 160,00, 29,30 and
        // 189,30; the 23% rate alone gives 110,00 and 25,30.
        for (String part : new String[] {"Ewidencja Sprzedaży VAT za okres od: 2026-03-01 do: 2026-03-31", "Gamma",
            "Suma strony</td><td class=\"tabela2\">177,00</td><td class=\"tabela2\">150,00<br>27,00</td>",
            "Z przeniesienia</td><td class=\"tabela2\">177,00</td>", "100,00<br>23,00", "50,00<br>4,00",
            "Suma wszystkich stron</td><td class=\"tabela4\">189,30</td><td class=\"tabela4\">160,00<br>29,30</td>",
            "110,00<br>25,30", "Strona 1 z 2", "Strona 2 z 2"})
            assertTrue(html.contains(part), part);
        assertFalse(html.contains("Delta"));

        Shell s = ui.sync(r::getShell);
        assertEquals(html, ui.save(s, "Zapisz", "Zapisz raport do pliku", dir.resolve("raport.html")));

        ui.click(s, "Drukuj");
        // The system print dialog is dismissed with Escape, so nothing is printed.
        Ui.focus("Print");
        Ui.xdotool("key", "Escape");
        ui.close(s, "Zamknij");

        // a database error while reading the items is reported, not shown as a complete register
        Ui.sql(file, "alter table fakturatowar rename to fakturatowar_stara");
        raport("Sprzedaż VAT", "2026-03-01", "2026-03-31", "2");
        ui.answer("Błąd", "OK");
        // After the error the report window still opens and is closed.
        ui.close(ui.shell("Raport - Wydruk"), "Zamknij");
    }

    @Test
    void notaryReportListsTheInvoicesWithTheFee() throws Exception {
        Path file = dir.resolve("faktury.db");
        Ui.settings(file, Ui.SELLER);
        Ui.settings(file, "notariusz", "1");
        Ui.zapisz(file, "1/2026", "2026-03-01", 0, "Alfa", "100,00", "23%");
        Ui.zapisz(file, "2/2026", "2026-03-02", 0, "Beta", "50,00", "23%");
        Ui.zapisz(file, "3/2026", "2026-03-03", 0, "Gamma", "10,00", "23%");
        // Alfa's fee is 25,00, Gamma's 15,50 and Beta's 0,00.
        Ui.sql(file, "update faktura set oplata_skarbowa=case numer when '1/2026' then '25,00' "
                + "when '3/2026' then '15,50' else '0,00' end");
        ui = new Ui(file);
        ui.main();
        // 25,00 + 15,50 = 40,50; only the two invoices with a fee are listed, and they fit one
        // page of two rows.
        raport("Opłata Skarbowa", "2026-03-01", "2026-03-31", "2");
        RaportDlg r = ui.window("Raport - Wydruk");
        String html = ui.sync(() -> r.html);
        for (String part : new String[] {"Opłata Skarbowa od: 2026-03-01 do: 2026-03-31", "Alfa", "Gamma",
            "Suma strony</td><td class=\"tabela3\">40,50</td>", "Strona 1 z 1"})
            assertTrue(html.contains(part), part);
        assertFalse(html.contains("Beta"));
        ui.close(ui.sync(r::getShell), "Zamknij");
    }
}
