/*
 * Checks the main window against database files prepared before startup: the tables it creates,
 * remembered window and column sizes, the invoice list with its filters and bold marking,
 * deleting, and backup and restore. Invoices are seeded through Ui.zapisz or raw SQL, and the list
 * is read back on the UI thread through numbers. Each test starts its own Ui and exits it itself.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainWndTest {
    @TempDir
    Path dir;

    @Test
    void startCreatesTablesAndKeepsWindowSizeAndColumnWidths() throws Exception {
        Path file = dir.resolve("faktury.db");
        Ui ui = new Ui(file);
        MainWnd w = ui.main();
        assertTrue(Files.exists(file));
        assertEquals(0, (int) ui.sync(() -> w.table.getItemCount()));
        ResultSet rs = w.db.getConnection().getMetaData().getTables(null, null, "%", new String[] {"TABLE"});
        int tables = 0;
        while (rs.next())
            tables++;
        // Startup on a missing file creates it with six tables and an empty list.
        assertEquals(6, tables);
        ui.run(() -> {
            w.getShell().setSize(700, 500);
            w.table.getColumn(1).setWidth(222);
        });
        ui.exit();

        ui = new Ui(file);
        // The size and width set before exit are restored on the next start.
        Shell s = ui.shell("FakturaX", true);
        MainWnd w2 = ui.main();
        assertEquals(700, (int) ui.sync(() -> s.getSize().x));
        assertEquals(222, (int) ui.sync(() -> w2.table.getColumn(1).getWidth()));
        // a setting that can't be stored, as on a full disk, leaves the stored ones as they were
        Ui.sql(file, "create trigger pelny before insert on ustawienia when new.nazwa='mainwnd_h' "
                + "begin select raise(abort,'brak miejsca'); end");
        ui.run(() -> s.setSize(800, 600));
        ui.exit();
        // After the failed save the stored width is still 700, not the new 800.
        assertEquals("700", Ui.query(file, "select wartosc from ustawienia where nazwa='mainwnd_w'"));
    }

    /** The invoice numbers the list shows, in its order. */
    static List<String> numbers(Ui ui, MainWnd w) {
        // Items are read on the UI thread, in the list's own order.
        return ui.sync(() -> {
            List<String> r = new ArrayList<>();
            for (TableItem i : w.table.getItems())
                r.add(i.getText(0));
            return r;
        });
    }

    @Test
    void listFiltersByPeriodBuyerAndUnsettledShowingUnsettledInBold() throws Exception {
        Path file = dir.resolve("faktury.db");
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        LocalDate previous = month.minusMonths(1).withDayOfMonth(20);
        // A is this month and unsettled, B is the previous month's 20th and settled, and C is June
        // of last year and unsettled.
        Ui.zapisz(file, "A", month.toString(), 0, "Alfa", "12,345", "23%");
        Ui.zapisz(file, "B", previous.toString(), 1, "Beta", "10,00", "23%");
        Ui.zapisz(file, "C", month.minusYears(1).withMonth(6).toString(), 0, "Gamma", "10,00", "23%");
        Ui ui = new Ui(file);
        MainWnd w = ui.main();
        Shell s = ui.shell("FakturaX", true);
        assertEquals(List.of("A", "B", "C"), numbers(ui, w));
        // A total of 12,345 is shown rounded to 12,35.
        assertEquals("12,35", ui.sync(() -> w.table.getItem(0).getText(2)));
        // Unsettled A is bold; settled B is not.
        assertEquals(List.of(SWT.BOLD, SWT.NORMAL), ui.sync(() -> List.of(
                w.table.getItem(0).getFont().getFontData()[0].getStyle() & SWT.BOLD,
                w.table.getItem(1).getFont().getFontData()[0].getStyle() & SWT.BOLD)));

        // In January the previous month falls in last year, which moves B from the third expected
        // list to the fifth.
        boolean sameYear = previous.getYear() == month.getYear();
        // The lists match period choices 0 to 4: all, this month, previous month, this year and
        // last year.
        List<List<String>> expected = List.of(List.of("A", "B", "C"), List.of("A"), List.of("B"),
                sameYear ? List.of("A", "B") : List.of("A"), sameYear ? List.of("C") : List.of("B", "C"));
        Combo okres = ui.sync(() -> Ui.find(s, Combo.class, new ArrayList<>()).get(0));
        for (int i = 0; i < 5; i++) {
            int item = i;
            ui.run(() -> {
                okres.select(item);
                okres.notifyListeners(SWT.Selection, new Event());
            });
            assertEquals(expected.get(i), numbers(ui, w), "okres " + i);
        }
        ui.check(s, "tylko nierozliczone", true);
        // Period 4 is still selected and B is settled, so only C remains.
        assertEquals(List.of("C"), numbers(ui, w));
        // The period is reset without a Selection event, so the list changes only when the filter
        // text is typed next.
        ui.run(() -> okres.select(0));
        ui.type(s, "Gam");
        assertEquals(List.of("C"), numbers(ui, w));
        ui.type(s, "NIP Al");
        // The filter also matches buyer text "NIP Al", and A is shown because it is unsettled.
        assertEquals(List.of("A"), numbers(ui, w));
        ui.exit();
    }

    @Test
    void kasujAsksThenDeletesTheSelectedInvoiceAndItsItems() throws Exception {
        Path file = dir.resolve("faktury.db");
        Ui.zapisz(file, "1/2026", "2026-03-01", 0, "Alfa", "10,00", "23%");
        Ui.zapisz(file, "2/2026", "2026-03-02", 0, "Beta", "10,00", "23%");
        Ui ui = new Ui(file);
        MainWnd w = ui.main();
        ui.run(() -> w.table.setSelection(1));
        ui.menu("Faktura", "Kasuj");
        ui.answer("UWAGA !", "No");
        // The list shows the newest invoice first, so row 1 is 1/2026; answering No keeps both.
        assertEquals(List.of("2/2026", "1/2026"), numbers(ui, w));
        ui.run(() -> w.table.setSelection(1));
        ui.menu("Faktura", "Kasuj");
        ui.answer("UWAGA !", "Yes");
        assertEquals(List.of("2/2026"), numbers(ui, w));
        assertEquals("1|2/2026", Ui.query(file, "select count(*)||'|'||max(numer) from faktura"));
        // Deleting 1/2026 also removes its item row, leaving one.
        assertEquals("1", Ui.query(file, "select count(*) from fakturatowar"));
        ui.exit();
    }

    @Test
    void kasujIsRefusedInTheDemoWithTenInvoices() throws Exception {
        Path file = dir.resolve("faktury.db");
        for (int i = 1; i <= 10; i++)
            Ui.zapisz(file, i + "/2026", "2026-03-01", 0, "Alfa", "10,00", "23%");
        Ui ui = new Ui(file);
        MainWnd w = ui.main();
        ui.run(() -> w.table.setSelection(0));
        ui.menu("Faktura", "Kasuj");
        // With ten invoices Kasuj shows the Licencja message and deletes nothing.
        ui.answer("Licencja", "OK");
        assertEquals("10", Ui.query(file, "select count(*) from faktura"));
        ui.exit();
    }

    @Test
    void backupCopiesTheDatabaseAndRestoreBringsItBack() throws Exception {
        Path file = dir.resolve("faktury.db");
        Path kopia = dir.resolve("kopia.db");
        Ui ui = new Ui(file);
        MainWnd w = ui.main();
        Shell s = ui.shell("FakturaX", true);
        ui.fileDialog(() -> ui.menu("Baza", "Kopia zapasowa"), "Wybierz plik do zapisu", kopia);
        // The test waits until the copy is as large as the database before it goes on.
        Ui.waitFor(() -> Files.size(kopia) == Files.size(file));
        // a copy that can't be written, as to a full disk, is reported
        ui.fileDialog(() -> ui.menu("Baza", "Kopia zapasowa"), "Wybierz plik do zapisu", Path.of("/dev/full"));
        ui.answer("Błąd", "OK");

        // This invoice is added after the copy, so restoring the copy should remove it.
        Ui.zapisz(file, "1/2026", "2026-03-01", 0, "Alfa", "10,00", "23%");
        // Typing in the filter refreshes the list, which then shows the new invoice.
        ui.type(s, "Alfa");
        assertEquals(List.of("1/2026"), numbers(ui, w));
        // a copy that opens but can't be read is reported and leaves the database as it was
        Path uszkodzona = Files.createSymbolicLink(dir.resolve("uszkodzona.db"), Path.of("/proc/self/mem"));
        ui.fileDialog(() -> ui.menu("Baza", "Odtwórz z kopii"), "Wybierz plik z kopią bazy danych", uszkodzona);
        ui.answer("UWAGA !", "Yes");
        ui.answer("Błąd", "OK");
        assertEquals(List.of("1/2026"), numbers(ui, w));
        ui.fileDialog(() -> ui.menu("Baza", "Odtwórz z kopii"), "Wybierz plik z kopią bazy danych", kopia);
        ui.answer("UWAGA !", "Yes");
        // Restoring the copy made before the invoice was added empties both the list and the
        // table.
        assertEquals(List.of(), numbers(ui, w));
        assertEquals("0", Ui.query(file, "select count(*) from faktura"));
        ui.exit();
    }
}
