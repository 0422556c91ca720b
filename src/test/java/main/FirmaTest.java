/*
 * Covers the password asked at startup and the Firma and Pomoc menus against a fresh database file
 * per test. Settings such as the stored password are written before the program starts. Results
 * are checked through the main window's database object, the settings table and the menu items'
 * enabled state. The AfterEach exit closes the instance each test starts.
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

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Firma and Pomoc menus, and the password asked at the start. */
class FirmaTest {
    @TempDir
    Path dir;
    Path file;
    Ui ui;

    @BeforeEach
    void file() {
        file = dir.resolve("faktury.db");
    }

    @AfterEach
    void exit() throws Exception {
        ui.exit();
    }

    @Test
    void loginAsksAgainAfterAWrongPasswordAndOpensTheWindowAfterTheRightOne() throws Exception {
        // The password is stored under k1program as Enigma's encryption of the plain text, so
        // startup shows the login first.
        Ui.settings(file, "k1program", new Enigma().Encrypt("tajne"));
        ui = new Ui(file);
        Shell login = ui.shell("Logowanie");
        ui.type(login, "zle");
        ui.close(login, "OK");
        // A wrong password closes the dialog and a new Logowanie dialog opens.
        login = ui.shell("Logowanie");
        ui.type(login, "tajne");
        ui.close(login, "OK");
        ui.main();
    }

    @Test
    void cancelAtTheLoginEndsTheProgram() throws Exception {
        Ui.settings(file, "k1program", new Enigma().Encrypt("tajne"));
        ui = new Ui(file);
        ui.close(ui.shell("Logowanie"), "Anuluj");
        // Anuluj at the login ends the program with no main window.
        ui.ended();
    }

    @Test
    void setPasswordChecksTheCurrentOneAndTheRepeatAndAnEmptyOneRemovesIt() throws Exception {
        // With no stored password the main window opens with no login.
        ui = new Ui(file);
        MainWnd w = ui.main();
        ui.menu("Firma", "Ustaw hasło");
        Shell haslo = ui.shell("Hasło");
        // The fields are the current password, the new one and its repeat. The repeat differs, so
        // an error is shown and the dialog stays open for the retry.
        ui.type(haslo, "", "abc", "abd");
        ui.click(haslo, "OK");
        ui.answer("Błąd", "OK");
        ui.type(haslo, "", "abc", "abc");
        ui.close(haslo, "OK");
        assertTrue(w.db.validPassword("abc"));
        // Once a password is set, an empty password no longer passes.
        assertFalse(w.db.validPassword(""));

        ui.menu("Firma", "Ustaw hasło");
        haslo = ui.shell("Hasło");
        // A wrong current password is refused even when the new one and its repeat agree.
        ui.type(haslo, "zle", "x", "x");
        ui.click(haslo, "OK");
        ui.answer("Błąd", "OK");
        ui.type(haslo, "abc", "", "");
        ui.close(haslo, "OK");
        // Empty new and repeat fields remove the password, so an empty one passes again.
        assertTrue(w.db.validPassword(""));
    }

    @Test
    void sellerDataIsSavedAndTheNotaryFlagEnablesTheFourReports() throws Exception {
        ui = new Ui(file);
        MainWnd w = ui.main();
        String[] reports = {"Opłata Skarbowa", "Podatek od darowizny", "PCC", "Opłata Sądowa"};
        for (String r : reports)
            assertFalse(ui.sync(ui.menuItem("Raport", r)::isEnabled), r);
        ui.menu("Firma", "Dane sprzedawcy");
        Shell firma = ui.shell("Firma");
        // The fields are typed in the order of the settings keys checked below.
        ui.type(firma, "Kancelaria", "111-222-33-44", "Polna", "1", "00-001", "Warszawa", "Bank", "12 3456",
                "22 123 45 67", "biuro@kancelaria.example");
        ui.check(firma, "Kancelaria Notarialna", true);
        ui.close(firma, "OK");
        Properties p = w.db.getUstawienia();
        assertEquals(List.of("Kancelaria", "111-222-33-44", "Polna", "1", "00-001", "Warszawa", "Bank", "12 3456",
                "22 123 45 67", "biuro@kancelaria.example", "1"), List.of(p.getProperty("nazwa"), p.getProperty("nip"),
                p.getProperty("adres"), p.getProperty("adresnumer"), p.getProperty("miastokod"),
                p.getProperty("miasto"), p.getProperty("bank"), p.getProperty("konto"), p.getProperty("telefony"),
                p.getProperty("email"), p.getProperty("notariusz")));
        // Each value is a row of ustawienia keyed by nazwa.
        assertEquals("Kancelaria", Ui.query(file, "select wartosc from ustawienia where nazwa='nazwa'"));
        for (String r : reports)
            assertTrue(ui.sync(ui.menuItem("Raport", r)::isEnabled), r);
    }

    @Test
    void settingsGiveTheNumberWithRegisterAndMonthAndAllowChangingIt() throws Exception {
        Ui.settings(file, Ui.SELLER);
        ui = new Ui(file);
        MainWnd w = ui.main();
        ui.menu("Firma", "Ustawienia");
        Shell s = ui.shell("Ustawienia");
        ui.run(() -> {
            List<Combo> c = Ui.find(s, Combo.class, new ArrayList<>());
            c.get(0).setText("REJ");
            // Choice 1 of the second list is the month-and-year format, saved as
            // "(miesiąc)/(rok)".
            c.get(1).select(1);
        });
        ui.type(s, "Jan Nowak");
        ui.check(s, "można zmienić numer faktury podczas edycji", true);
        ui.check(s, "drukuj dane adresata na fakturze", true);
        ui.close(s, "OK");
        Properties p = w.db.getUstawienia();
        assertEquals(List.of("REJ", "(miesiąc)/(rok)", "1", "Jan Nowak", "1"), List.of(p.getProperty("rejestr"),
                p.getProperty("rokmiesiac"), p.getProperty("zmiana_numeru"), p.getProperty("wystawil"),
                p.getProperty("adresat_drukuj")));

        ui.menu("Faktura", "Nowa");
        FakturaDlg d = ui.window("Faktura");
        LocalDate now = LocalDate.now();
        // In March 2026, for example, the first number is 1/REJ/03/2026: counter, register,
        // two-digit month and year.
        assertEquals(String.format("1/REJ/%02d/%d", now.getMonthValue(), now.getYear()), ui.sync(() -> d.numer));
        // The Zmień numer button is looked up because zmiana_numeru is now on.
        ui.button(ui.sync(d::getShell), "Zmień numer");
        ui.close(ui.sync(d::getShell), "Anuluj");
    }

    @Test
    void licenceCodeIsSavedYetTheDemoStaysWithoutAValidKeyAboutAndExit() throws Exception {
        ui = new Ui(file);
        MainWnd w = ui.main();
        ui.menu("Pomoc", "Licencja");
        Shell licencja = ui.shell("Licencja");
        ui.type(licencja, "KOD-123");
        ui.close(licencja, "OK");
        assertEquals("KOD-123", w.db.getUstawienia().getProperty("kprogram"));
        // The code is saved, but the program still reports the demo mode.
        assertTrue(w.db.isDemo());
        ui.menu("Pomoc", "Licencja");
        ui.close(ui.shell("Licencja"), "Cancel");

        ui.menu("Pomoc", "O programie...");
        // The about box is a message titled FakturaX.
        ui.answer("FakturaX", "OK");
        ui.menu("Firma", "Wyjście");
        ui.ended();
        // Exiting through the menu stores the window width.
        assertTrue(Ui.query(file, "select wartosc from ustawienia where nazwa='mainwnd_w'") != null);
    }
}
