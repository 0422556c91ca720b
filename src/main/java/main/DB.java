/*
 * Holds one lazily opened JDBC connection to an SQLite database, built from the url and
 * credentials given at construction. The first getConnection call loads the SQLite driver,
 * connects and runs dbCreate to create any missing tables. Key/value settings live in the
 * ustawienia table and are cached as a Properties object by getUstawienia; setUstawienia replaces
 * both the table contents and the cache. The demo, password, seller, notary and column-width
 * methods all read that cache. Invoice numbers come from per-period counters in the licznik table,
 * and close drops both connection and cache so the next call reconnects and reloads.
 */
package main;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.swt.widgets.Table;

public class DB {

    /**
     * Null until the first getConnection call and again after close.
     */
    private Connection con = null;
    final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Settings cache; null means not loaded yet. Callers receive this same object and may change
     * it before passing it back to setUstawienia.
     */
    private Properties ustawienia = null;
    private String url;
    private String user;
    private String pwd;

    /**
     * Konstruktor
     * @param url adres url
     * @param user
     * @param pwd
     */
    public DB(String url, String user, String pwd) {
        this.url = url;
        this.user = user;
        this.pwd = pwd;
    }

    /**
     * Zwraca obiekt połączenia z bazą danych
     * @return obiekt połączenia z bazą danych
     */
    public Connection getConnection() {
        // connect calls dbCreate, which calls getConnection again; con is assigned before that, so
        // no second connection is opened.
        if (con == null) {
            connect();
        }
        return con;
    }

    /**
     * Metoda sprawdza czy wersja to demo
     * @return czy wersja to demo
     */
    public boolean isDemo() {
        // The result stays demo unless the check passes: nip must have at least 10 characters
        // (counted before non-digits are removed) and kprogram must be present. Enigma.Encrypt of
        // the digits alone must then equal kprogram exactly.
        boolean r = true;
        Properties p = getUstawienia();

        String k = p.getProperty("kprogram");
        String n = p.getProperty("nip");
        if (n != null && n.length() >= 10 && k != null) {
            // Removes every non-digit, so the same number typed with or without dashes or spaces
            // yields the same input to Encrypt.
            n = n.replaceAll("[^\\d]*", "");
            Enigma e = new Enigma();
            String n1 = e.Encrypt(n);
            if (k.equals(n1)) {
                r = false;
            }
        }
        return r;
    }

    /**
     * Metoda zwraca wartosc true, jesli uzytkownik podał prawidłowe hasło dostępu do programu
     * @param h hasło
     * @return true/false
     */
    public boolean validPassword(String h) {
        // When k1program is missing or empty, every password is accepted; otherwise
        // Enigma.Encrypt(h) must equal the stored value exactly.
        Properties p = getUstawienia();
        String k = p.getProperty("k1program");
        if (k != null && k.length() != 0) {
            Enigma e = new Enigma();
            String hh = e.Encrypt(h);
            if (k.equals(hh)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Metoda zwraca wartość TRUE jeśli wykorzystano już swoje 10 faktur w programie
     * @return true/false
     */
    public boolean isDemoExpired() {
        // Starts as expired, so for a demo an SQL error or a missing count row also reports
        // expired.
        boolean r = true;
        if (!this.isDemo()) {
            return false;
        }
        try {
            String sql = "select count(*) from faktura";

            PreparedStatement pstm = getConnection().prepareStatement(sql);
            ResultSet rs = pstm.executeQuery();
            if (rs != null && rs.next()) {
                // Expired once 10 or more rows exist in faktura; with 9 it still returns false.
                if (rs.getInt(1) < 10) {
                    r = false;
                }
            }
            if (rs != null) {
                rs.close();
            }
            pstm.close();
        } catch (SQLException e) {
            System.err.println(e);
        }

        return r;
    }

    /**
     *Metoda pobiera szerokość kolumn tabeli z bazy danych
     * @param table tabela
     * @param name prefiks / identyfikator tabeli
     */
    public void setTableColumnWidth(Table table, String name) {
        // Keys are name + "_table_c" + column index, e.g. name "x", column 2 gives "x_table_c2". A
        // missing or non-integer value leaves that column's width unchanged.
        Properties p = getUstawienia();
        for (int i = 0; i < table.getColumnCount(); i++) {
            String w = p.getProperty(name + "_table_c" + i);
            try {
                if (w != null) {
                    table.getColumn(i).setWidth(Integer.valueOf(w));
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * Metoda zapisuje szerokość kolumn tabeli do bazy danych
     * @param table tabela
     */
    public void saveTableColumnWidth(Table table, String name) {
        // Writes into the cached Properties object itself and then persists the whole set, so
        // every other setting is rewritten too.
        Properties p = getUstawienia();
        for (int i = 0; i < table.getColumnCount(); i++) {
            p.setProperty(name + "_table_c" + i, "" + table.getColumn(i).getWidth());
        }
        setUstawienia(p);
    }

    /**
     * Zwraca aktualną datę w formacie yyyy-MM-dd
     * @return aktualna data
     */
    public String getCurrentTime() {
        // Returns only the date, as yyyy-MM-dd in the default time zone.
        Calendar c = Calendar.getInstance();
        return formatter.format(c.getTime());
    }

    /**
     * Metoda zwraca wartość TRUE, jeśli w ustawieniach zaznaczono że wystawia się rachunki dla notariusza
     * @return czy wystawiamy rachunki dla notariusza
     */
    public boolean isNotariusz() {
        Properties p = getUstawienia();
        // Only the exact value "1" counts as enabled.
        if (p.getProperty("notariusz") != null && p.getProperty("notariusz").equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * Metoda zwraca wartość TRUE jeśli dane sprzedawcy są prawidłowo uzupełnione
     * @return true/false
     */
    public boolean isSprzedawca() {
        // Each of the five seller settings must be present and at least 2 characters long for the
        // seller data to count as complete.
        Properties p = getUstawienia();
        if (p.getProperty("nazwa") == null || p.getProperty("nazwa").length() < 2) {
            return false;
        }
        if (p.getProperty("nip") == null || p.getProperty("nip").length() < 2) {
            return false;
        }
        if (p.getProperty("adres") == null || p.getProperty("adres").length() < 2) {
            return false;
        }
        if (p.getProperty("miastokod") == null || p.getProperty("miastokod").length() < 2) {
            return false;
        }
        if (p.getProperty("miasto") == null || p.getProperty("miasto").length() < 2) {
            return false;
        }
        return true;
    }

    /**
     * Metoda zamyka połączenie z bazą danych i czyści zapamiętane ustawienia
     */
    public void close() {
        // If con.close throws, the two resets below are skipped and the connection and cache stay
        // as they were.
        try {
            if (con != null) {
                con.close();
            }
            con = null;
            ustawienia = null;
        } catch (SQLException ex) {
        }
    }

    /**
     * Metoda nawiązuje połączenie do bazy danych
     */
    public void connect() {
        try {
            // A missing driver or a failed connection ends the JVM with status 2, so connect never
            // returns with con left null.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            System.exit(2);
        }
        try {
            con = DriverManager.getConnection(url, user, pwd);
            // Tables are checked on every new connection, including reconnects after close.
            dbCreate();
        } catch (SQLException e) {
            e.printStackTrace();
            System.exit(2);
        }
    }

    /**
     * Metoda sprawdza czy w bazie danych istnieją wszystkie potrzebne tabele
     * Jeśli nie istnieją, zostają stworzone
     */
    public void dbCreate() {
        // Liczniki numerów - do generowania numerów faktur

        try {
            // Each CREATE TABLE has its own try, so a table that already exists only makes its own
            // statement fail silently. Running this against an existing database therefore leaves
            // it unchanged.
            Statement stm = getConnection().createStatement();
            stm.executeUpdate("CREATE TABLE licznik (nazwa VARCHAR(256) not null,wartosc INTEGER not null,primary key(nazwa))");
        } catch (SQLException e) {
        }
        // Ustawienia
        try {
            Statement stm = getConnection().createStatement();
            stm.executeUpdate("CREATE TABLE ustawienia (nazwa VARCHAR(256) not null,wartosc VARCHAR(256),primary key(nazwa))");
        } catch (SQLException e) {
        }
        // Faktura (dane)
        try {
            Statement stm = getConnection().createStatement();
            // The unique constraint on numer makes a second invoice with the same number fail on
            // insert; isFaktura queries the same column.
            stm.executeUpdate("CREATE TABLE faktura (faktura INTEGER not null,"
                    + "numer VARCHAR(100) not null,"
                    + "sprzedawca_nazwa VARCHAR(256) not null,"
                    + "sprzedawca_nip VARCHAR(20) not null,"
                    + "sprzedawca_adres VARCHAR(50) not null,"
                    + "sprzedawca_adresnumer VARCHAR(20) null,"
                    + "sprzedawca_miastokod VARCHAR(20) not null,"
                    + "sprzedawca_miasto VARCHAR(50) not null,"
                    + "sprzedawca_bank VARCHAR(50),"
                    + "sprzedawca_konto VARCHAR(50),"
                    + "nabywca_nazwa VARCHAR(256) not null,"
                    + "nabywca_nip VARCHAR(20) not null,"
                    + "nabywca_adres VARCHAR(50) not null,"
                    + "nabywca_adresnumer VARCHAR(20) null,"
                    + "nabywca_miastokod VARCHAR(20) not null,"
                    + "nabywca_miasto VARCHAR(50) not null,"
                    + "adresat_nazwa VARCHAR(256) null,"
                    + "adresat_adres VARCHAR(50) null,"
                    + "adresat_adresnumer VARCHAR(20) null,"
                    + "adresat_miastokod VARCHAR(20) null,"
                    + "adresat_miasto VARCHAR(50) null,"
                    + "miejscewystawienia VARCHAR(50) not null,"
                    + "datawystawienia DATETIME not null,"
                    + "datasprzedazy DATETIME not null,"
                    + "dataplatnosci DATETIME not null,"
                    + "platnosc VARCHAR(20) not null,"
                    + "oplata_skarbowa MONEY null,"
                    + "podatek_od_darowizny MONEY null,"
                    + "podatek_od_czynnosci MONEY null,"
                    + "oplata_sadowa MONEY null,"
                    + "do_zaplaty MONEY null,"
                    + "zaplacono MONEY null,"
                    + "rozliczona INTEGER not null,"
                    + "wystawil VARCHAR(50) null,primary key(faktura),unique(numer))");
            stm.close();
        } catch (SQLException e) {
        }
        // Towar
        try {
            Statement stm = getConnection().createStatement();
            stm.executeUpdate("CREATE TABLE towar (towar INTEGER not null,"
                    + "nazwa VARCHAR(256) not null,"
                    + "cena MONEY not null,"
                    + "rodzaj_ceny VARCHAR(10) not null,"
                    + "vat VARCHAR(10) not null,"
                    + "jm VARCHAR(10) not null,"
                    + "pkwiu VARCHAR(20),primary key(towar),unique(nazwa))");
        } catch (SQLException e) {
        }
        // Pozycje towarowe faktury
        try {
            Statement stm = getConnection().createStatement();
            // Line items refer to their invoice through the faktura column holding the invoice id.
            stm.executeUpdate("CREATE TABLE fakturatowar (fakturatowar INTEGER not null,"
                    + "faktura INTEGER not null,"
                    + "ilosc REAL not null,"
                    + "nazwa VARCHAR(256) not null,"
                    + "cena MONEY not null,"
                    + "rodzaj_ceny VARCHAR(10) not null,"
                    + "vat VARCHAR(10) not null,"
                    + "rabat INTEGER not null,"
                    + "jm VARCHAR(10) not null,"
                    + "pkwiu VARCHAR(20),primary key(fakturatowar))");
        } catch (SQLException e) {
        }
        // Nabywcy
        try {
            Statement stm = getConnection().createStatement();
            // Buyers must be unique by both nazwa and nip.
            stm.executeUpdate("CREATE TABLE nabywca (nabywca INTEGER not null,"
                    + "nazwa VARCHAR(256) not null,"
                    + "nip VARCHAR(20) not null,"
                    + "adres VARCHAR(50) not null,"
                    + "adresnumer VARCHAR(20) null,"
                    + "miastokod VARCHAR(20) not null,"
                    + "miasto VARCHAR(50) not null,"
                    + "adresat_nazwa VARCHAR(256) null,"
                    + "adresat_adres VARCHAR(50) null,"
                    + "adresat_adresnumer VARCHAR(20) null,"
                    + "adresat_miastokod VARCHAR(20) null,"
                    + "adresat_miasto VARCHAR(50) null,primary key(nabywca),unique(nazwa),unique(nip))");
            stm.close();
        } catch (SQLException e) {
        }
    }

    /**
     * Metoda zapisuje ustawienia do bazy danych
     * @param ustawienia obiekt java.util.Properties ustawień
     */
    public void setUstawienia(Properties ustawienia) {
        // The delete and all inserts run in one transaction, so any failure rolls back and the
        // previous rows stay. The cache below is still replaced by the passed object, so memory
        // and table can differ until close.
        Connection con = getConnection();
        try {
            con.setAutoCommit(false);
            Statement stm = con.createStatement();
            stm.executeUpdate("delete from ustawienia");
            stm.close();
            Enumeration e = ustawienia.keys();
            PreparedStatement pstm = con.prepareStatement("insert into ustawienia (nazwa,wartosc) values(?,?)");
            while (e.hasMoreElements()) {
                String k = (String) e.nextElement();
                pstm.setString(1, k);
                pstm.setString(2, ustawienia.getProperty(k));
                pstm.execute();
            }
            pstm.close();
            con.commit();
        } catch (SQLException e) {
            System.err.println("setUstawienia(): " + e);
            try {
                con.rollback();
            } catch (SQLException ex) {
            }
        } finally {
            try {
                // Auto-commit is restored because the same shared connection is used by every
                // other method, and none of them commit explicitly.
                con.setAutoCommit(true);
            } catch (SQLException ex) {
            }
        }

        this.ustawienia = ustawienia;
    }

    /**
     * Metoda zwraca ustawienia z bazy danych
     * @return ustawienia
     */
    public Properties getUstawienia() {
        // Returns the same mutable object on every call until close or setUstawienia replaces it.
        if (ustawienia != null) {
            return ustawienia;
        }
        // The cache is assigned before the query, so after an SQL error the empty or partial set
        // stays cached until close.
        ustawienia = new Properties();
        try {
            Statement stm = getConnection().createStatement();
            String sql = "select nazwa,wartosc from ustawienia";
            ResultSet rs = stm.executeQuery(sql);
            while (rs != null && rs.next()) {
                ustawienia.setProperty(rs.getString(1), rs.getString(2));
            }
            if (rs != null) {
                rs.close();
            }
            stm.close();
        } catch (SQLException e) {
        }
        return ustawienia;
    }

    /**
     * Metoda zwraca wartość TRUE jeśli w bazie danych istnieje faktura o TAKIM NUMERZE jak podany przez stringa 'numer'
     * @param numer numer faktury
     * @return true/false
     */
    public boolean isFaktura(String numer) {
        // Exact match on numer; an SQL error is printed and reported as false.
        boolean r = false;
        try {
            String sql = "select faktura from faktura where numer=?";

            PreparedStatement pstm = getConnection().prepareStatement(sql);
            pstm.setString(1, numer);
            ResultSet rs = pstm.executeQuery();
            if (rs != null && rs.next()) {
                r = true;
            }
            if (rs != null) {
                rs.close();
            }
            pstm.close();
        } catch (SQLException e) {
            System.err.println(e);
        }

        return r;
    }

    /**
     * Metoda pobiera następny numer faktury dla daty yyyy-MM-dd, bez zapisywania
     * @param dataWystawienia yyyy-MM-dd
     * @return numer faktury
     */
    public String getNumerFaktury(String dataWystawienia) {
        // Preview only: the counter is read but not saved.
        return getNumerFaktury(dataWystawienia, false, null);
    }

    /**
     * Metoda pobiera następny numer faktury dla daty yyyy-MM-dd
     * @param dataWystawienia yyyy-MM-dd
     * @return numer faktury
     */
    public String getNumerFaktury(String dataWystawienia, boolean zapisz) {
        return getNumerFaktury(dataWystawienia, zapisz, null);
    }

    /**
     * Metoda pobiera następny numer faktury dla daty yyyy-MM-dd
     * @param dataWystawienia
     * @return numer faktury/następny numer faktury
     */
    public String getNumerFaktury(String dataWystawienia, boolean zapisz, String nowyNumer) {
        // Returns "" for dates shorter than 10 characters. Otherwise it takes the year from
        // characters 0-3 and the month from 5-6 and builds the counter name from the optional
        // rejestr plus month/year or year alone. It reads that counter, adds 1 and returns value +
        // "/" + counter name.
        Properties p = getUstawienia();
        String numer = new String();
        if (dataWystawienia.length() < 10) {
            return numer;
        }
        String rejestr = p.getProperty("rejestr");
        // An empty rejestr is treated as unset, so the counter name does not begin with "/".
        if (rejestr != null && rejestr.length() == 0) {
            rejestr = null;
        }
        String rok = dataWystawienia.substring(0, 4);
        String miesiac = dataWystawienia.substring(5, 7);
        String licznik = rejestr;
        // Monthly counters apply when rokmiesiac is set to anything other than "(rok)" (any case).
        // Example: rejestr "FV" gives "FV/MM/YYYY"; without rokmiesiac it gives "FV/YYYY", and
        // with no rejestr just "YYYY".
        if (p.getProperty("rokmiesiac") != null && !p.getProperty("rokmiesiac").equalsIgnoreCase("(rok)")) {
            if (rejestr != null) {
                licznik = licznik + "/" + miesiac + "/" + rok;
            } else {
                licznik = miesiac + "/" + rok;
            }
        } else {
            if (rejestr != null) {
                licznik = licznik + "/" + rok;
            } else {
                licznik = rok;
            }
        }

        try {
            String sql = "select wartosc from licznik where nazwa=?";
            PreparedStatement pstm = getConnection().prepareStatement(sql);
            pstm.setString(1, licznik);
            // With no row for this period the count starts at 0, so the period's first number is
            // 1.
            BigDecimal wartosc = new BigDecimal(0);
            ResultSet rs = pstm.executeQuery();
            while (rs != null && rs.next()) {
                wartosc = new BigDecimal(rs.getString(1));
            }
            if (rs != null) {
                rs.close();
            }
            pstm.close();

            // Example: stored 4 becomes 5, giving "5/FV/MM/YYYY". A non-null nowyNumer replaces
            // the computed value outright; if it is not numeric, the NumberFormatException reaches
            // the caller.
            wartosc = wartosc.add(new BigDecimal(1));
            if (nowyNumer != null) {
                wartosc = new BigDecimal(nowyNumer);
            }
            numer = wartosc.toString() + "/" + licznik;

            // Saving runs an update and then an insert. If the row exists, the update stores the
            // value and the insert fails on the primary key, which is ignored. If it doesn't, the
            // update changes nothing and the insert creates the row. Either way the counter ends
            // at the returned number.
            if (zapisz) {
                sql = "update licznik set wartosc=? where nazwa=?";

                pstm = getConnection().prepareStatement(sql);
                pstm.setString(1, wartosc.toString());
                pstm.setString(2, licznik);
                pstm.execute();
                pstm.close();
                try {
                    sql = "insert into licznik (wartosc,nazwa) values(?,?)";

                    pstm = getConnection().prepareStatement(sql);
                    pstm.setString(1, wartosc.toString());
                    pstm.setString(2, licznik);
                    try { pstm.execute(); } finally { pstm.close(); }
                } catch (SQLException e) {
                }
            }

        } catch (SQLException e) {
        }

        // Stays "" if reading the counter failed; a failure while saving still returns the
        // computed number.
        return numer;
    }
}
