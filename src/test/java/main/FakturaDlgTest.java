/*
 * Drives the invoice dialog end to end through the Ui helper. Each test gets a fresh database file
 * in a temporary folder, starts the program on it and works its menus and dialogs. It then checks
 * table cells, dialog fields and stored rows. start writes settings before launching and keeps the
 * Ui in a field, and tests that restart put the new Ui in the same field, so the AfterEach exit
 * closes the instance started last.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import gui.TextControl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FakturaDlgTest {
    @TempDir
    Path dir;
    Path file;
    Ui ui;

    @BeforeEach
    void file() {
        // The folder is new for each test, so the database file does not exist until a settings
        // call or the program creates it.
        file = dir.resolve("faktury.db");
    }

    Ui start(String... settings) {
        // Settings are written to the file before the program opens it, so they are already
        // present at startup.
        Ui.settings(file, settings);
        return ui = new Ui(file);
    }

    @AfterEach
    void exit() throws Exception {
        ui.exit();
    }

    FakturaDlg nowa(String nabywca) {
        ui.menu("Faktura", "Nowa");
        return ui.faktura(nabywca);
    }

    Shell shell(FakturaDlg d) {
        return ui.sync(d::getShell);
    }

    String cell(FakturaDlg d, int row, int column) {
        // Table columns as these tests read them: 1 name, 3 quantity, 6 unit net price, 7 VAT
        // rate, 8 net value, 9 VAT amount, 10 gross value.
        return ui.sync(() -> d.table.getItem(row).getText(column));
    }

    @Test
    void newInvoiceAsksForSellerDataThenSavesNumberItemsAndBuyer() throws Exception {
        // With no seller settings, the first Nowa opens the Firma dialog before the invoice
        // dialog.
        MainWnd w = start().main();
        ui.menu("Faktura", "Nowa");
        Shell firma = ui.shell("Firma");
        ui.type(firma, "Biuro", "111-222-33-44", "Polna", "1", "00-001", "Warszawa");
        ui.close(firma, "OK");
        FakturaDlg d = ui.faktura("Kupiec");
        ui.click(shell(d), "Dodaj");
        ui.towar("Usługa księgowa", "100,00", "1", "0", "23%", "netto");
        ui.close(shell(d), "OK");

        // 100,00 net × 1 at 23% gives 123 to pay, stored as a plain number.
        assertEquals("1/" + LocalDate.now().getYear(), Ui.query(file, "select numer from faktura"));
        assertEquals("123", Ui.query(file, "select do_zaplaty from faktura"));
        assertEquals("Usługa księgowa", Ui.query(file, "select nazwa from fakturatowar"));
        assertEquals("NIP Kupiec", Ui.query(file, "select nip from nabywca where nazwa='Kupiec'"));
        // The saved invoice also shows as the only row of the main window's list.
        assertEquals(1, (int) ui.sync(w.table::getItemCount));
    }

    @Test
    void demoRefusesTheEleventhInvoice() throws Exception {
        start(Ui.SELLER);
        // The program is closed before the ten invoices are written straight into the file, and
        // then a new instance is started on it.
        ui.exit();
        for (int i = 1; i <= 10; i++)
            Ui.zapisz(file, i + "/2026", "2026-03-01", 0, "Kupiec", "10,00", "23%");
        ui = new Ui(file);
        ui.menu("Faktura", "Nowa");
        ui.answer("Licencja", "OK");
        // After the Licencja message no invoice dialog opens and the count stays at ten.
        assertEquals(null, ui.findShell("Faktura", false));
        assertEquals("10", Ui.query(file, "select count(*) from faktura"));
    }

    @Test
    void itemsGiveNetVatAndGrossPerRowAndTheTotalAndStoredProductsFillTheirFields() throws Exception {
        start(Ui.SELLER);
        FakturaDlg d = nowa("Kupiec");
        Shell f = shell(d);
        ui.click(f, "Dodaj");
        ui.towar("A", "10,00", "3", "10", "23%", "netto");
        // a double-click below the rows adds an item, one on a row edits it
        ui.doubleClick(d.table, 1);
        Shell add = ui.shell("Towar/Usługa");
        // With one row, index 1 lies below it, so the add dialog opens with an empty name.
        assertEquals("", ui.sync(() -> Ui.find(add, Combo.class, new ArrayList<>()).get(0).getText()));
        ui.close(add, "Anuluj");
        ui.doubleClick(d.table, 0);
        Shell edit = ui.shell("Towar/Usługa");
        assertEquals("A", ui.sync(() -> Ui.find(edit, Combo.class, new ArrayList<>()).get(0).getText()));
        List<Text> editFields = ui.texts(edit);
        // Field 1 is the quantity. Row 0's net of 9,00 below is 10,00 × 1 less 10%, where the
        // typed 3 would give 27,00.
        ui.run(() -> editFields.get(1).setText("1"));
        ui.close(edit, "OK");
        ui.click(f, "Dodaj");
        ui.towar("B", "123,00", "1", "0", "23%", "brutto");
        ui.click(f, "Dodaj");
        // Ticking this box stores C in the towar table, which the last query checks and which puts
        // C in the name list used by pick.
        ui.check(ui.shell("Towar/Usługa"), "dodaj towar/usługę do bazy", true);
        ui.towar("C", "50,00", "2", "0", "zw.", "netto");
        // Row 0: 9,00 net plus 23% VAT of 2,07 gives 11,07 gross.
        assertEquals(List.of("9,00", "2,07", "11,07"), List.of(cell(d, 0, 8), cell(d, 0, 9), cell(d, 0, 10)));
        // A brutto price of 123,00 at 23% is shown as a unit net price of 100,00 with 23,00 VAT.
        assertEquals(List.of("100,00", "100,00", "23,00", "123,00"),
                List.of(cell(d, 1, 6), cell(d, 1, 8), cell(d, 1, 9), cell(d, 1, 10)));
        // Row C: 50,00 × 2 exempt gives 100,00 net, 0,00 VAT and 100,00 gross.
        assertEquals(List.of("100,00", "0,00", "100,00"), List.of(cell(d, 2, 8), cell(d, 2, 9), cell(d, 2, 10)));
        // The total 11,07 + 123,00 + 100,00 = 234.07 is printed with a dot.
        assertEquals("234.07", ui.sync(d::calcRazem).toString());
        assertEquals("zw.", Ui.query(file, "select vat from towar where nazwa='C'"));

        // a stored product picked while editing a row, then Anuluj, leaves the row as it was
        ui.run(() -> d.table.select(0));
        ui.click(f, "Edytuj");
        Shell cancel = ui.shell("Towar/Usługa");
        pick(cancel, "C");
        ui.close(cancel, "Anuluj");

        // a stored product picked by its name fills the item's fields
        ui.click(f, "Dodaj");
        Shell t = ui.shell("Towar/Usługa");
        pick(t, "C");
        List<Text> fields = ui.texts(t);
        // Field 0 is the price, filled from C's stored 50,00.
        assertEquals("50,00", ui.sync(fields.get(0)::getText));
        ui.close(t, "OK");
        // The new row 3 takes C's exempt rate with 50,00 gross.
        assertEquals(List.of("C", "zw.", "50,00"), List.of(cell(d, 3, 1), cell(d, 3, 7), cell(d, 3, 10)));
        // Row 0 keeps A and 11,07, so the cancelled pick changed nothing.
        assertEquals(List.of("A", "11,07"), List.of(cell(d, 0, 1), cell(d, 0, 10)));

        ui.close(f, "Anuluj");
    }

    /** Picks a stored product from the item dialog's name list. */
    void pick(Shell t, String nazwa) {
        ui.run(() -> {
            Combo c = Ui.find(t, Combo.class, new ArrayList<>()).get(0);
            c.select(c.indexOf(nazwa));
            // A select made in code raises no Selection event, so one is sent by hand, as a user's
            // pick would raise.
            c.notifyListeners(SWT.Selection, new Event());
        });
    }

    @Test
    void pickingASavedBuyerOrPressingEnterFillsTheBuyerAndAddressee() throws Exception {
        start(Ui.SELLER);
        // The buyer is inserted straight into the table with both its own address and an
        // addressee's.
        Ui.sql(file, "insert into nabywca (nazwa,nip,adres,adresnumer,miastokod,miasto,adresat_nazwa,adresat_adres,"
                + "adresat_adresnumer,adresat_miastokod,adresat_miasto) values (?,?,?,?,?,?,?,?,?,?,?)", "Kupiec",
                "NIP1", "Długa", "5", "30-001", "Kraków", "Oddział", "Krótka", "7", "30-002", "Kraków");
        ui.menu("Faktura", "Nowa");
        FakturaDlg d = ui.window("Faktura");
        ui.run(() -> {
            d.comboNazwa.select(d.comboNazwa.indexOf("Kupiec"));
            d.comboNazwa.notifyListeners(SWT.Selection, new Event());
        });
        assertEquals(List.of("NIP1", "Długa", "5", "30-001", "Kraków", "Oddział", "Krótka", "30-002"),
                ui.sync(() -> List.of(d.comboNIP.getText(), d.textAdres.getText(), d.textAdresNumer.getText(),
                        d.textMiastoKod.getText(), d.textMiasto.getText(), d.textNazwa2.getText(),
                        d.textAdres2.getText(), d.textMiastoKod2.getText())));
        ui.run(() -> {
            // The name and addressee are cleared first, so the assertion below shows they were
            // filled again from the NIP alone.
            d.comboNazwa.setText("");
            d.textNazwa2.setText("");
            d.comboNIP.setText("NIP1");
            // DefaultSelection is the event raised by Enter, here pressed in the NIP field.
            d.comboNIP.notifyListeners(SWT.DefaultSelection, new Event());
        });
        assertEquals(List.of("Kupiec", "Oddział"), ui.sync(() -> List.of(d.comboNazwa.getText(), d.textNazwa2.getText())));
        ui.close(shell(d), "Anuluj");
    }

    @Test
    void paymentTermSetsTheDueDateAndSettledPaysTheTotal() throws Exception {
        start(Ui.SELLER);
        FakturaDlg d = nowa("Kupiec");
        ui.click(shell(d), "Dodaj");
        ui.towar("A", "10,00", "1", "0", "23%", "netto");
        ui.run(() -> d.textDataWystawienia.setText("2026-12-17"));
        String[] due = new String[6];
        // Each payment choice is selected and its Selection sent, and the due date it produces is
        // read back within the same UI-thread call.
        for (int i = 0; i < 6; i++) {
            int item = i;
            due[i] = ui.sync(() -> {
                d.comboPlatnosc.select(item);
                d.comboPlatnosc.notifyListeners(SWT.Selection, new Event());
                return d.textTerminPlatnosci.getText();
            });
        }
        // From the issue date of 2026-12-17 the six choices add 0, 3, 3, 7, 14 and 21 days; 17 +
        // 21 runs past December's 31 days into 2027-01-07.
        assertEquals(List.of("2026-12-17", "2026-12-20", "2026-12-20", "2026-12-24", "2026-12-31", "2027-01-07"),
                List.of(due));
        ui.check(shell(d), "rozliczona", true);
        // Marking the invoice settled fills the paid amount with the total, 10,00 × 1.23 = 12,30,
        // and locks that field.
        assertEquals("12,30", ui.sync(() -> d.textZaplacono.getText()));
        assertFalse(ui.sync(d.textZaplacono::isEnabled));
        ui.close(shell(d), "OK");
        assertEquals("1", Ui.query(file, "select rozliczona from faktura"));
    }

    @Test
    void notaryFeesAddToTheTotalAndAreSaved() throws Exception {
        // The notary flag is written before start, which then adds the seller data to the same
        // file.
        Ui.settings(file, "notariusz", "1");
        start(Ui.SELLER);
        FakturaDlg d = nowa("Kupiec");
        ui.click(shell(d), "Dodaj");
        ui.towar("Akt notarialny", "100,00", "1", "0", "23%", "netto");
        ui.run(() -> {
            String[] fees = {"10,00", "20,00", "30,00", "40,50"};
            TextControl[] fields = {d.textOplataSkarbowa, d.textPodatekOdDarowizn, d.textPodatekOdCzynnosci,
                d.textOplataSadowa};
            for (int i = 0; i < 4; i++) {
                fields[i].setText(fees[i]);
                // The label is checked only after FocusOut reaches each field's first child, as it
                // would when leaving the field.
                fields[i].getChildren()[0].notifyListeners(SWT.FocusOut, new Event());
            }
        });
        Shell f = shell(d);
        // 100,00 + 23,00 VAT + 10,00 + 20,00 + 30,00 + 40,50 in fees = 223,50.
        assertTrue(ui.sync(() -> Ui.find(f, Label.class, new ArrayList<>()).stream()
                .anyMatch(l -> l.getText().equals("Razem do zapłaty:  223,50 zł"))));
        ui.close(f, "OK");
        // The fees are stored as typed, with commas, and the total is stored as the number 223.5.
        assertEquals("10,00|20,00|30,00|40,50|223.5", Ui.query(file, "select oplata_skarbowa||'|'||"
                + "podatek_od_darowizny||'|'||podatek_od_czynnosci||'|'||oplata_sadowa||'|'||do_zaplaty from faktura"));
    }

    @Test
    void editLoadsTheInvoiceAndSavesChanges() throws Exception {
        start(Ui.SELLER);
        ui.exit();
        // One invoice for 100,00 net at 23% is written while the program is closed, so it is
        // 123,00 gross when loaded.
        Ui.zapisz(file, "1/2026", "2026-03-01", 0, "Kupiec", "100,00", "23%");
        ui = new Ui(file);
        MainWnd w = ui.main();
        ui.run(() -> w.table.setSelection(0));
        ui.menu("Faktura", "Edytuj");
        FakturaDlg d = ui.window("Faktura");
        // ilosc comes back from its REAL column as "1.0"
        assertEquals(List.of("Kupiec", "2026-03-01", "towar", "1", "123,00"), List.of(ui.sync(d.comboNazwa::getText),
                ui.sync(d.textDataWystawienia::getText), cell(d, 0, 1), cell(d, 0, 3), cell(d, 0, 10)));
        ui.run(() -> d.comboNazwa.setText("Kupiec Nowy"));
        ui.close(shell(d), "OK");
        // Saving an edit keeps the number 1/2026 and does not add a second invoice.
        assertEquals("Kupiec Nowy|1/2026", Ui.query(file, "select nabywca_nazwa||'|'||numer from faktura"));
        // Column 3 of the main list shows the buyer's new name with the city.
        assertEquals("Kupiec Nowy, Kraków", ui.sync(() -> w.table.getItem(0).getText(3)));

        // a double-click on the row opens it too
        ui.run(() -> w.table.setSelection(0));
        ui.doubleClick(w.table, 0);
        FakturaDlg again = ui.window("Faktura");
        assertEquals("Kupiec Nowy", ui.sync(again.comboNazwa::getText));
        ui.close(shell(again), "Anuluj");
    }

    @Test
    void changingTheNumberIsRefusedInTheDemo() throws Exception {
        // The number-change setting is turned on so the dialog offers the Zmień numer button.
        Ui.settings(file, "zmiana_numeru", "1");
        start(Ui.SELLER);
        FakturaDlg d = nowa("Kupiec");
        ui.click(shell(d), "Zmień numer");
        ui.answer("Zmiana numeru faktury", "OK");
        // After the message the number is still the first of the current year.
        assertEquals("1/" + LocalDate.now().getYear(), ui.sync(() -> d.numer));
        ui.close(shell(d), "Anuluj");
    }

    @Test
    @Order(1) // the first start of this test class's process: see Ui
    void printSavesTheInvoiceShowsItsPageWritesItAndPrints() throws Exception {
        start(Ui.SELLER);
        FakturaDlg d = nowa("Kupiec");
        ui.click(shell(d), "Dodaj");
        ui.towar("Usługa księgowa", "10,00", "3", "10", "23%", "netto");
        ui.click(shell(d), "Drukuj");
        PrintDlg p = ui.window("Faktura - Wydruk");
        String html = ui.sync(() -> p.html);
        // 33,21 is 10,00 × 3 less 10% = 27,00 net plus 6,21 VAT, and the words are that amount
        // written out.
        for (String part : new String[] {"FAKTURA VAT NR 1/" + LocalDate.now().getYear(), "Kupiec", "Biuro Rachunkowe",
            "Usługa księgowa", "33,21", "trzydzieści trzy złote dwadzieścia jeden groszy"})
            assertTrue(html.contains(part), part);
        // Printing has already stored the invoice before the dialog's OK.
        assertEquals("1", Ui.query(file, "select count(*) from faktura"));

        Shell ps = ui.sync(p::getShell);
        // The saved file's text equals the page shown in the dialog.
        assertEquals(html, ui.save(ps, "Zapisz do pliku", "", dir.resolve("faktura.html")));
        // Writing to /dev/full fails, and the failure is reported in a Błąd message.
        ui.fileDialog(() -> ui.click(ps, "Zapisz do pliku"), "", Path.of("/dev/full"));
        ui.answer("Błąd", "OK");

        ui.click(ps, "Drukuj");
        Shell rodzaj = ui.shell("Rodzaj faktury");
        ui.run(() -> {
            // The first button of the kind dialog is cleared and KOPIA is set, so the printed kind
            // is copy only.
            Ui.find(rodzaj, Button.class, new ArrayList<>()).get(0).setSelection(false);
            ui.button(rodzaj, "KOPIA").setSelection(true);
        });
        ui.close(rodzaj, "OK");
        Ui.focus("Print");
        // The system print dialog is given focus and dismissed with Escape, so no page reaches a
        // printer.
        Ui.xdotool("key", "Escape");
        String shown = ui.sync(() -> Ui.find(ps, Browser.class, new ArrayList<>()).get(0).getText());
        assertTrue(shown.contains("KOPIA") && !shown.contains("ORYGINAŁ"), shown);
        ui.close(ps, "Zamknij");
        ui.close(shell(d), "OK");
        // Closing with OK after printing leaves one stored invoice, not two.
        assertEquals("1", Ui.query(file, "select count(*) from faktura"));
    }

    @Test
    void totalAddsGrossValuesRoundedHalfUpPerRow() throws Exception {
        start(Ui.SELLER);
        FakturaDlg d = nowa("Kupiec");
        // Items are added and the table rebuilt within one UI-thread call, bypassing the item
        // dialog.
        String total = ui.sync(() -> {
            for (String[] t : new String[][] {{"0,41", "2,5", "23%", "netto"}, {"0,05", "1", "8%", "netto"},
                {"1,00", "1", "23%", "brutto"}, {"108,00", "1", "8%", "brutto"}}) {
                Properties p = new Properties();
                p.setProperty("nazwa", "x");
                p.setProperty("cena", t[0]);
                p.setProperty("ilosc", t[1]);
                p.setProperty("rabat", "0");
                p.setProperty("vat", t[2]);
                p.setProperty("rodzaj_ceny", t[3]);
                // Each Properties holds one item under the keys the dialog stores, and loadTowar
                // fills the table from the towar list.
                d.towar.addElement(p);
            }
            d.loadTowar();
            return d.calcRazem().toString();
        });
        // 1.025 net: 1.03 + 0.24 VAT, 1.26 gross; 0.05 + 0.004 VAT: 0.00, gross 0.05; 1.00 brutto: 0.81 net;
        // a brutto price is net at its own rate
        assertEquals(List.of("1,03", "0,24", "1,26"), List.of(cell(d, 0, 8), cell(d, 0, 9), cell(d, 0, 10)));
        assertEquals(List.of("0,05", "0,00", "0,05"), List.of(cell(d, 1, 8), cell(d, 1, 9), cell(d, 1, 10)));
        assertEquals(List.of("0,81", "0,81", "0,19", "1,00"),
                List.of(cell(d, 2, 6), cell(d, 2, 8), cell(d, 2, 9), cell(d, 2, 10)));
        // A brutto price of 108,00 at 8% gives 100,00 net and 8,00 VAT.
        assertEquals(List.of("100,00", "100,00", "8,00", "108,00"),
                List.of(cell(d, 3, 6), cell(d, 3, 8), cell(d, 3, 9), cell(d, 3, 10)));
        // The total adds the rounded gross values: 1,26 + 0,05 + 1,00 + 108,00 = 110.31.
        assertEquals("110.31", total);
        ui.close(shell(d), "Anuluj");
    }
}
