/*
 * Builds an HTML report of invoices from the database and shows it in a resizable dialog with an
 * embedded browser, offering save, print and close. setRaport must run before the dialog opens: it
 * chooses between the VAT sales register (raport1) and a single-column listing (raport2), and
 * either one stores the whole page in html, which createDialogArea loads into the browser and the
 * Save and Print listeners read. Both reports take the date range and rows per page from the
 * settings Properties of db, read invoices in issue-date order, and lay them out as pages with
 * page, carried-over and running totals. The dialog's size is kept in the same settings between
 * openings.
 */
package main;

import gui.PBrowser;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RaportDlg extends TitleAreaDialog {
	/**
	 * The complete report page, null until setRaport runs; read by createDialogArea, PrintListener
	 * and SaveListener.
	 */
	String html= null;
	/**
	 * Stays null when no browser could be created in createDialogArea.
	 */
	PBrowser browser= null;
    private DB db= null;

    static final int SPRZEDAZ_VAT= 1;			// raport z Sprzedaz VAT
	static final int NOTARIUSZ1= 2;				// raport z oplata skarbowa notariusz
	static final int NOTARIUSZ2= 3;				// raport z podatek od darowizny notariusz
	static final int NOTARIUSZ3= 4;				// raport z podatek od czynnosci notariusz
	static final int NOTARIUSZ4= 5;				// raport z oplata sadowa notariusz
	private String msg= "Sprzedaż VAT";			// informacja w tytule dialogu

	/**
	 * raport2 copies msg into the page title and the value column heading, and createDialogArea
	 * uses it for the dialog title, so set it before setRaport and open.
	 */
	public void setMsg(String msg) {
		this.msg= msg;
	}
	
	/**
	 * Shows a wait cursor on the parent shell while the report is built. NOTARIUSZ1 to NOTARIUSZ4
	 * each map to one fixed faktura column for raport2; any other value, SPRZEDAZ_VAT included,
	 * runs raport1. The finally block restores the default cursor and disposes the one it made,
	 * even when a report throws.
	 */
	public void setRaport(int rodzaj) {
    	Cursor c= new Cursor(this.getParentShell().getDisplay(), SWT.CURSOR_WAIT);
    	this.getParentShell().setCursor(c);

		try {
	    	if (rodzaj== NOTARIUSZ1) {
	        	raport2("oplata_skarbowa");
	    	} else
	    	if (rodzaj== NOTARIUSZ2) {
	        	raport2("podatek_od_darowizny");
	    	} else
	    	if (rodzaj== NOTARIUSZ3) {
	    		raport2("podatek_od_czynnosci");
	    	} else
	    	if (rodzaj== NOTARIUSZ4) {
	    		raport2("oplata_sadowa");
	    	} else {
	    		raport1();
	    	}
	    } finally {
	    	this.getParentShell().setCursor(null);
	    	c.dispose();
		}
	}

	/**
	 * Returns the start of every report page: doctype, a head with the style classes used by both
	 * reports, the opening body tag, a hidden object with id factory and a printWindow script. The
	 * result ends inside body; callers append their tables and then close body and html. The
	 * string holds a single '<body' tag, which PrintListener replaces to add its onload handler.
	 */
	private String getHtmlHeader() {
		String html= "";

		html+= "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n";
		html+= "<html>\n";
    	html+= "<head>\n";
    	html+= "  <title>Sprzedaż VAT</title>\n";
    	html+= "  <link type=\"text/css\" href=\"style1.css\" rel=\"STYLESHEET\">\n";
    	html+= "<style>\n";
    	html+= "body {margin: 0px; padding: 0px;}\n";
    	html+= "table {margin: 0px; padding: 0px;}\n";
    	html+= "table.ramka {border: 1px solid #000000;}\n";
    	html+= "hr {color: black; height: 1px;}\n";
    	html+= "td {font-family: times; font-size: 14px; padding: 2px; vertical-align: top;}\n";
    	html+= "td.tytul1 {text-align: left; font-weight: normal; font-size: 12px;}\n";
    	html+= "td.tytul2 {text-align: center; font-weight: bold; font-size: 14px;}\n";
    	html+= "td.srodek {text-align: center; font-weight: bold; font-size: 18px; padding-top: 5px;}\n";
    	html+= "td.srodek1 {text-align: center; font-weight: normal; font-size: 12px; padding-top: 20px;}\n";
    	html+= "td.strona {text-align: right; font-weight: normal; font-size: 12px;}\n";
    	html+= "td.prawa {text-align: right;}\n";
    	html+= "td.tabela {border: 1px solid #000000; border-right: 0px; background-color: #efefef; font-weight: bold; vertical-align: middle; font-size: 12px; border-bottom: 0px; text-align: right;}\n";
    	html+= "td.tabelal {border: 1px solid #000000; border-right: 0px; background-color: #efefef; font-weight: bold; vertical-align: middle; font-size: 12px; border-bottom: 0px; text-align: left;}\n";
    	html+= "td.tabelac {border: 1px solid #000000; border-right: 0px; background-color: #efefef; font-weight: bold; vertical-align: middle; font-size: 12px; border-bottom: 0px; text-align: center;}\n";
    	html+= "td.tabela1 {border: 1px solid #000000; background-color: #efefef; font-weight: bold; vertical-align: middle; font-size: 12px; border-bottom: 0px; text-align: right;}\n";
    	html+= "td.tabela2 {border: 1px solid #000000; border-right: 0px; font-weight: normal; vertical-align: middle; text-align: right; font-size: 12px; border-bottom: 0px;}\n";
    	html+= "td.tabelaz {font-weight: normal; vertical-align: middle; text-align: right; font-size: 12px;}\n";
    	html+= "td.tabela2t {border: 1px solid #000000; border-right: 0px; font-weight: normal; vertical-align: top; text-align: right; font-size: 12px; border-bottom: 0px;}\n";
    	html+= "td.tabela2c {border: 1px solid #000000; border-right: 0px; font-weight: normal; vertical-align: middle; text-align: center; font-size: 12px; border-bottom: 0px;}\n";
    	html+= "td.tabela2l {border: 1px solid #000000; border-right: 0px; font-weight: normal; vertical-align: middle; text-align: left; font-size: 12px; border-bottom: 0px;}\n";
    	html+= "td.tabela3 {border: 1px solid #000000; font-weight: normal; vertical-align: middle; text-align: right; font-size: 12px; border-bottom: 0px; text-align: right;}\n";
    	html+= "td.tabela4 {border: 1px solid #000000; border-right: 0px; font-weight: normal; vertical-align: middle; text-align: right; font-size: 12px;}\n";
    	html+= "td.tabela4c {border: 1px solid #000000; border-right: 0px; font-weight: normal; vertical-align: middle; text-align: center; font-size: 12px;}\n";
    	html+= "td.tabela4l {border: 1px solid #000000; border-right: 0px; font-weight: normal; vertical-align: middle; text-align: left; font-size: 12px;}\n";
    	html+= "td.tabela5 {border: 1px solid #000000; font-weight: normal; vertical-align: middle; text-align: right; font-size: 12px; text-align: right;}\n";
    	html+= "td.tabela_1 {border: 1px solid #000000; border-right: 0px; background-color: #efefef; font-weight: bold; vertical-align: middle; font-size: 12px; text-align: right;}\n";
    	html+= "td.tabela_1c {border: 1px solid #000000; border-right: 0px; background-color: #efefef; font-weight: bold; vertical-align: middle; font-size: 12px; text-align: center;}\n";
    	html+= "td.tabela1_1 {border: 1px solid #000000; background-color: #efefef; font-weight: bold; vertical-align: middle; font-size: 12px; text-align: right;}\n";
    	html+= "td.grube {font-weight: bold; font-size: 14px;}\n";
    	html+= "td.grube2 {font-weight: bold; font-size: 12px;}\n";
      	html+= "td.normal {font-weight: normal; font-size: 12px;}\n";
    	html+= ".ciemniej {background-color: #efefef; padding: 2px;}\n";
    	html+= ".grube {font-weight: bold; font-size: 14px;}\n";
    	html+= ".grube2 {font-weight: bold; font-size: 12px;}\n";
    	html+= "</style>\n";
    	html+= "</head>\n";
    	html+= "<body>\n";
    	html+= "<object id=\"factory\" viewastext  style=\"display:none\"\n";
    	html+= "classid=\"clsid:1663ed61-23eb-11d2-b92f-008048fdd814\">\n";
    	html+= "</object>\n";
    	html+= "<script>\n";
    	html+= "function printWindow() {\n";
    	// printWindow does nothing when the factory object is not available; otherwise it clears
    	// the print header and footer, sets portrait and calls Print(true).
    	html+= "if (!factory.object) {\n";
    	html+= "return\n";
    	html+= "} else {\n";
    	html+= "factory.printing.header = \"\";\n";
    	html+= "factory.printing.footer = \"\";\n";
    	html+= "factory.printing.portrait = true;\n";
    	html+= "factory.printing.Print(true);\n";
    	html+= "}\n";
    	html+= "}\n";
    	html+= "</script>\n";

    	return html;
	}

	/*
	 * Generuje raport na podstawie wybranej kolumny z faktura wg daty wyst. i numeru faktury
	 *
	 * kolumna - informacja o rodzaju raportu na podstawie ktorej kolumny w faktura ma byc zrobiony raport
	 */
	private void raport2(String kolumna) {
		// Each call rebuilds html from scratch, so a second setRaport replaces the previous
		// report.
		this.html= getHtmlHeader();

    	// Settings used here: rs_oddnia and rs_dodnia bound the issue date, rs_liczbawierszy gives
    	// rows per page, and nazwa, adres, adresnumer, miastokod, miasto and nip fill the seller
    	// block of every page header.
    	Properties p= db.getUstawienia();
    	
		String where= "";

        // stronnicowanie
		Vector rows= new Vector();

		// wartosci parametrow zapytania
		Vector params= new Vector();

    	// parametry raportu: zakres dat itp. z ustawien
    	if (p.getProperty("rs_oddnia")!= null) {
    		// ' and ' is added only when where already holds a condition; each date is bound as a
    		// string in the order it is added to params.
    		if (where.length()> 0) where+= " and ";
    		where+= "datawystawienia>=?";
    		params.addElement(p.getProperty("rs_oddnia"));
    	}
    	if (p.getProperty("rs_dodnia")!= null) {
    		if (where.length()> 0) where+= " and ";
    		where+= "datawystawienia<=?";
    		params.addElement(p.getProperty("rs_dodnia"));
    	}
    	int rowsPerPage= 15;	// liczba wierszy na strone, wiersz to element rows.elementAt(n)
    	if (p.getProperty("rs_liczbawierszy")!= null) {
    		try {
        		// A value that is not an integer is ignored and 15 stays. The value must not be 0,
        		// because the page count below divides by it.
        		rowsPerPage= Integer.valueOf(p.getProperty("rs_liczbawierszy"));
    		} catch (Exception e) { }
    	}
		// where already holds a condition at this point, so 'where ' is always added. kolumna goes
		// straight into the SQL text; it is only ever one of the four fixed column names passed by
		// setRaport. The filter drops rows whose value is empty, the text '0,00', or not greater
		// than 0.
		if (where.length()> 0) where+= " and ";
		where+= kolumna+"<>'' and "+kolumna+">0 and "+kolumna+"<>'0,00'";

    	if (where.length()> 0)
    		where= "where "+where;

    	// stala, wykorzystywana pod sumy wszystkich stron
    	BigDecimal sumaBruttoP = new BigDecimal(0);
    	// setScale(2) makes the totals print with two decimals even when nothing is added, e.g.
    	// 0.00 rather than 0.
    	sumaBruttoP = sumaBruttoP.setScale(2);		// ustalamy 2 miejsca po przecinku

    	/*
    	 * Data wystawienia//numer faktury//Kontrahent//Wartość
    	 */
    	// pobieranie danych
    	String sql= "select faktura,numer,datawystawienia,nabywca_nazwa,"+ kolumna+ ","
    		+ "nabywca_adres,nabywca_adresnumer,nabywca_miastokod,nabywca_miasto,nabywca_nip from faktura "
    		+ where
    		+ " order by datawystawienia,faktura";
		// try-with-resources closes the statement, and under JDBC closing a statement also closes
		// its current result set.
		try (PreparedStatement pstm= db.getConnection().prepareStatement(sql)) {
			// JDBC parameters are 1-based: params index 0 binds to placeholder 1.
			for (int n= 0; n< params.size(); n++) pstm.setString(n+1, (String) params.elementAt(n));
			ResultSet rs= pstm.executeQuery();
			int i= 0;
			while (rs!= null && rs.next()) {
				// Each row is a Vector of five display strings: a running number from 1, the
				// invoice number, the issue date, the buyer block and the column value with a
				// comma decimal.
				Vector row=new Vector();	// wiersz
		    	
		    	// przygotowanie danych do wyswietlenia
				row.addElement(""+ (++i));
				row.addElement(rs.getString(2));
				row.addElement(rs.getString(3));
				// Buyer block: name, then postcode and city, street and number, then NIP,
				// separated by <br>; a null column prints as the text null.
				row.addElement(rs.getString(4)+"<br>"+rs.getString(8)+" "+rs.getString(9)+", "+rs.getString(6)+" "+rs.getString(7)+"<br>"+"NIP: "+rs.getString(10));
				// The value is stored with a comma as the decimal separator. The page sum below
				// converts it back to a dot before summing.
				row.addElement(new BigDecimal(rs.getString(5).replace(',','.')).toString().replace('.', ','));
				
		        rows.addElement(row);		// dodajemy wiersz
			}
			if (rs!= null) rs.close();
		} catch (Exception e) {
			// Any failure, SQL or number parsing, stops reading and is shown. Rows already read
			// stay, and the report is still built from them.
			System.err.println(e);
			MessageDialog.openError(getParentShell(), "Błąd", "Błąd odczytu faktur:\n"+ e.getMessage());
		}

    	
    	// podzial na strony
    	for (int pageNo= 0; pageNo< (rows.size()-1)/rowsPerPage+1; pageNo++) {
    		// stale, wykorzystywane do sum
    		BigDecimal sumaBrutto = new BigDecimal(0);

    		// The page count is (rows.size()-1)/rowsPerPage+1, and integer division truncates
    		// toward zero: 0 rows give 1 empty page, 15 rows at 15 per page give 1, 31 rows give
    		// 3. sumaBrutto starts again at 0.00 on every page.
    		sumaBrutto= sumaBrutto.setScale(2);		// ustalamy 2 miejsca po przecinku

			/*
			 * Naglowki
			 */
			html+= "<table width=\"100%\" cellspacing=\"0\">\n";
			
			// The seller block and the title with the date range are written again on every page,
			// ahead of that page's table.
			html+= "<tr><td class=\"tytul1\">";
			html+= p.getProperty("nazwa")+"<br>";
			html+= p.getProperty("adres")+" "+p.getProperty("adresnumer")+"<br>";
			html+= p.getProperty("miastokod")+" "+p.getProperty("miasto")+"<br>";
			html+= "NIP: "+p.getProperty("nip");
			html+= "</td>";

			html+= "<td class=\"tytul2\">";
			html+= this.msg;
	    	if (p.getProperty("rs_oddnia")!= null) {
	    		html+= " od: "+p.getProperty("rs_oddnia");
	    	}
	    	if (p.getProperty("rs_dodnia")!= null) {
	    		html+= " do: "+p.getProperty("rs_dodnia");
	    	}
			html+= "</td>";

			html+= "</tr></table>\n";
			
			/*
			 * Tabela wlasciwa
			 */
			html+= "<table width=\"100%\" cellspacing=\"0\">\n";
			
			// naglowek tabeli
			html+= "<tr><td class=\"tabelac\">Lp.</td>";
			html+= "<td class=\"tabelal\">Numer</td>";
			html+= "<td class=\"tabelal\">Data<br>wystawienia</td>";
			html+= "<td class=\"tabelal\">Kontrahent</td>";
			html+= "<td class=\"tabela1\">"+ this.msg+ "</td>";
			html+= "</tr>\n";
			
			// Covers rows pageNo*rowsPerPage up to but excluding (pageNo+1)*rowsPerPage, stopping
			// at the end of rows; with 15 per page, page index 1 shows rows 15 to 29.
			for (int r= pageNo* rowsPerPage; r< pageNo* rowsPerPage+ rowsPerPage&& r< rows.size(); r++) {
				Vector row= (Vector) rows.elementAt(r);

				// wiersz
				html+= "<tr><td class=\"tabela2c\">"+row.elementAt(0)+"</td>";
				html+= "<td class=\"tabela2l\">"+row.elementAt(1)+"</td>";
				html+= "<td class=\"tabela2l\">"+row.elementAt(2)+"</td>";
				html+= "<td class=\"tabela2l\">"+row.elementAt(3)+"</td>";
				html+= "<td class=\"tabela3\">"+row.elementAt(4)+"</td>";
				
				// The stored value is turned back from comma to dot to be summed; the page sum
				// takes the scale of its widest addend, at least 2.
				sumaBrutto= sumaBrutto.add(new BigDecimal(((String) row.elementAt(4)).replace(',', '.')));
				html+= "</tr>";
			}
			
			// sumy stron
			html+= "<tr><td colspan=\"4\" class=\"tabela2l\">Suma strony</td>";
			html+= "<td class=\"tabela3\">"+sumaBrutto.toString().replace('.', ',')+"</td>";
			html+= "</tr>";
			
			// sumy z przeniesienia i calego raportu
			html+= "<tr><td colspan=\"4\" class=\"tabela2l\">Z przeniesienia</td>";
			// Z przeniesienia shows the total of all earlier pages, printed before this page is
			// added; Suma wszystkich stron then shows the total through this page. Example: page
			// sums 100,00 and 50,00 give carry 0,00 and total 100,00 on page 1, then carry 100,00
			// and total 150,00 on page 2.
			html+= "<td class=\"tabela3\">"+sumaBruttoP.toString().replace('.', ',')+"</td>";
			sumaBruttoP= sumaBruttoP.add(sumaBrutto);
			html+= "</tr>";
			
			html+= "<tr><td colspan=\"4\" class=\"tabela4l\">Suma wszystkich stron</td>";
			html+= "<td class=\"tabela5\">"+sumaBruttoP.toString().replace('.', ',')+"</td>";
			html+= "</tr>";
			
			html+= "</table>\n";
			
			/*
			 * Stronicowanie
			 */
			boolean bOstatnia= false;
			// A page is last when the rows it could hold reach or pass rows.size(): with 30 rows
			// at 15 per page, page index 0 gives 30<=15, false, and index 1 gives 30<=30, true.
			// Every other page's footer table gets page-break-after, so the next page starts a new
			// sheet.
			if (rows.size()<= (pageNo+1)* rowsPerPage) bOstatnia= true;

			html+= "<table width=\"100%\" cellspacing=\"0\"";
			if (!bOstatnia) html+= "style=\"page-break-after: always;\"";
			html+= ">\n";

			html+= "<td class=\"strona\">Strona "+(pageNo+1);
			// Uses the same formula as the loop bound, so 'Strona n z m' matches the number of
			// pages written.
			html+= " z "+((rows.size()-1)/rowsPerPage+1);
			html+= "</td>";
			html+= "</table>\n";
		}

		html+= "</body>\n</html>";
	}
	
	/**
	 * Builds the VAT sales register. For each invoice it reads the items, splits net and VAT by
	 * rate and keeps both per invoice and for the whole report, then pages the rows as raport2
	 * does. It uses the same settings as raport2 but adds no column filter, so every invoice in
	 * the date range is listed.
	 */
	private void raport1() {
		this.html= getHtmlHeader();

    	Properties p= db.getUstawienia();
    	
		String where= "";

        // stronnicowanie
		Vector rows= new Vector();

		// wartosci parametrow zapytania
		Vector params= new Vector();

    	// stawki
		Properties wgstawek1r= new Properties();
		// Report-wide totals keyed by the rate string as stored on the items: wgstawek1r holds net
		// and wgstawek2r holds VAT, both as dot-decimal strings. The keys of wgstawek1r decide
		// which rate columns every page shows, and in what order.
		Properties wgstawek2r= new Properties();

    	// parametry raportu: zakres dat itp. z ustawien
    	if (p.getProperty("rs_oddnia")!= null) {
    		if (where.length()> 0) where+= " and ";
    		where+= "datawystawienia>=?";
    		params.addElement(p.getProperty("rs_oddnia"));
    	}
    	if (p.getProperty("rs_dodnia")!= null) {
    		if (where.length()> 0) where+= " and ";
    		where+= "datawystawienia<=?";
    		params.addElement(p.getProperty("rs_dodnia"));
    	}
    	int rowsPerPage= 15;	// liczba wierszy na strone, wiersz to element rows.elementAt(n)
    	if (p.getProperty("rs_liczbawierszy")!= null) {
    		try {
        		rowsPerPage= Integer.valueOf(p.getProperty("rs_liczbawierszy"));
    		} catch (Exception e) { }
    	}

    	// With no date settings where stays empty and the query reads every invoice.
    	if (where.length()> 0)
    		where= "where "+where;
    	
    	/*
    	 * Data sprzedazy, Numer Faktury,
    	 */
    	// pobieranie danych
    	String sql= "select faktura,numer,datawystawienia,nabywca_nazwa,do_zaplaty,nabywca_adres,nabywca_adresnumer,nabywca_miastokod,nabywca_miasto,nabywca_nip,datasprzedazy from faktura "
    		+ where
    		+ " order by datawystawienia,faktura";
		// Only SQLException is caught: it shows an error and the pages are built from the rows
		// already read. A NumberFormatException from a price, quantity or rabat leaves this
		// method, and setRaport's finally block still resets the cursor.
		try {
			PreparedStatement pstm= db.getConnection().prepareStatement(sql);
			for (int n= 0; n< params.size(); n++) pstm.setString(n+1, (String) params.elementAt(n));
			ResultSet rs= pstm.executeQuery();
			int i= 0;
			while (rs!= null && rs.next()) {
				Vector row=new Vector();	// wiersz
		    	
		    	// przygotowanie danych do wyswietlenia
				row.addElement(""+ (++i));
				row.addElement(rs.getString(2));
				// The date cell holds the issue date and, below it, the sale date from column 11.
				row.addElement(rs.getString(3)+"<br>"+rs.getString(11));
				row.addElement(rs.getString(4)+"<br>"+rs.getString(8)+" "+rs.getString(9)+", "+rs.getString(6)+" "+rs.getString(7)+"<br>"+"NIP: "+rs.getString(10));
		    	// wartość netto
		    	
		    	// sprawdzamy fakturatowar i wg stawki VAT sumujemy netto
		    	sql= "select vat,cena,rodzaj_ceny,ilosc,rabat from fakturatowar where faktura=?";
		    	PreparedStatement pstm2= db.getConnection().prepareStatement(sql);
		    	pstm2.setString(1, rs.getString(1));
		    	ResultSet rs2= pstm2.executeQuery();
		    	BigDecimal brutto= new BigDecimal(0);
		    	Properties wgstawek1= new Properties();
		    	Properties wgstawek2= new Properties();
		    	while (rs2!= null && rs2.next()) {
		    		// vatstr stays the raw key for all four Properties; only its numeric part is
		    		// parsed below.
		    		String vatstr= rs2.getString(1);
		    		BigDecimal cena= new BigDecimal(rs2.getString(2).replace(',', '.'));
		    		BigDecimal vat= new BigDecimal(0);
		    		try {
		    			// The last character is dropped before parsing; if the rest is not a
		    			// number the rate stays 0, so such items carry no VAT.
		    			vat= new BigDecimal(vatstr.substring(0, vatstr.length()-1));
		    		} catch (java.lang.NumberFormatException e) {
		    		}
		    		vat= vat.setScale(2);
		    		// Scale 2 is kept in the division, so 8.00 becomes 0.08 and 23.00 becomes
		    		// 0.23, while a rate of 0.50 gives 0.005, which rounds to 0.01.
		    		vat= vat.divide(new BigDecimal(100), BigDecimal.ROUND_HALF_UP);
		    		// A rodzaj_ceny of 'brutto', in any letter case, marks a gross price; any
		    		// other value is taken as net.
		    		if (rs2.getString(3).equalsIgnoreCase("brutto")) {
		    			// A brutto price is turned into net by dividing by 1 plus its rate. The
		    			// result keeps the dividend's scale: "108.00" at 8% gives 100.00, but "10"
		    			// at 23% gives 8.
		    			cena= cena.divide(vat.add(new BigDecimal(1)), BigDecimal.ROUND_HALF_UP);
		    		}
		    		
		    		// mnozymy przez ilosc
		    		cena= cena.multiply(new BigDecimal(rs2.getString(4).replace(',', '.')));

		    		// rabat
		    		BigDecimal rabat= new BigDecimal(rs2.getString(5));
		    		// The fraction keeps 4 places, as on the invoice: "5" becomes 5.00, then 0.0500.
		    		// A rabat with more than two decimals makes setScale throw.
		    		rabat= rabat.setScale(2);
		    		rabat= rabat.divide(new BigDecimal(100), 4, BigDecimal.ROUND_HALF_UP);

		    		// cena uwzgldniajaca rabat
		    		cena= cena.subtract(cena.multiply(rabat));
		    		cena.setScale(2, BigDecimal.ROUND_HALF_UP);

		    		
		    		// From here cena is the discounted net of the item line. Example: net 100 at
		    		// quantity 2 with rabat 10 gives 200 - 200*0.1000 = 180, VAT at 0.23 gives
		    		// 41.40 and brutto gives 221.40.
		    		BigDecimal wartoscvat= cena.multiply(vat).setScale(2, BigDecimal.ROUND_HALF_UP);
		    		
		    		vat= vat.add(new BigDecimal(1));
		    		BigDecimal wartoscbrutto= cena.multiply(vat).setScale(2, BigDecimal.ROUND_HALF_UP);

		    		// The invoice brutto adds up each item's own rounded brutto, which is computed
		    		// from the net before that net is rounded.
		    		brutto= brutto.add(wartoscbrutto);
		    		
		    		// Net is rounded to 2 places only after VAT and brutto are taken, so the
		    		// per-rate net sums use rounded values while brutto used the unrounded net.
		    		cena= cena.setScale(2, BigDecimal.ROUND_HALF_UP);
		    		
		    		// The same add-to-entry step runs four times: a missing key starts from 0, and
		    		// the new total is stored back as a string. wgstawek1 and wgstawek2 hold this
		    		// invoice's net and VAT per rate; wgstawek1r and wgstawek2r hold the same for
		    		// the whole report.
		    		String w= wgstawek1.getProperty(vatstr);
		    		if (w== null) w= "0";
		    		BigDecimal ww= new BigDecimal(w);
		    		ww= ww.add(cena);
		    		wgstawek1.setProperty(vatstr, ww.toString());

		    		w= wgstawek2.getProperty(vatstr);
		    		if (w== null) w= "0";
		    		ww= new BigDecimal(w);
		    		ww= ww.add(wartoscvat);
		    		wgstawek2.setProperty(vatstr, ww.toString());

		    		w= wgstawek1r.getProperty(vatstr);
		    		if (w== null) w= "0";
		    		ww= new BigDecimal(w);
		    		ww= ww.add(cena);
		    		wgstawek1r.setProperty(vatstr, ww.toString());

		    		w= wgstawek2r.getProperty(vatstr);
		    		if (w== null) w= "0";
		    		ww= new BigDecimal(w);
		    		ww= ww.add(wartoscvat);
		    		wgstawek2r.setProperty(vatstr, ww.toString());
		    	}
		    	if (rs2!= null) rs2.close();
		    	pstm2.close();
		    	
		    	// Row layout for raport1: 0 the running number, 1 the invoice number, 2 the dates,
		    	// 3 the buyer, 4 brutto with a comma, and 5 and 6 this invoice's per-rate
		    	// Properties.
		    	row.addElement(brutto.toString().replace('.', ','));
        		row.addElement(wgstawek1);	// key-stawka, wartosc-wartosc netto
        		row.addElement(wgstawek2);	// key-stawka, wartosc-wartosc vat
		    	
		        rows.addElement(row);		// dodajemy wiersz
			}
			if (rs!= null) rs.close();
			pstm.close();
		} catch (SQLException e) {
			MessageDialog.openError(getParentShell(), "Błąd", "Błąd odczytu faktur:\n"+ e.getMessage());
		}

    	// stale, wykorzystywane pod sumy wszystkich stron
    	BigDecimal sumaBruttoP = new BigDecimal(0);
    	sumaBruttoP = sumaBruttoP.setScale(2);		// ustalamy 2 miejsca po przecinku

    	BigDecimal sumaNettoP = new BigDecimal(0);
    	sumaNettoP = sumaNettoP.setScale(2);		// ustalamy 2 miejsca po przecinku

    	BigDecimal sumaVATP = new BigDecimal(0);
    	sumaVATP = sumaVATP.setScale(2);		// ustalamy 2 miejsca po przecinku

    	// Running totals over all pages, kept for the whole page loop: brutto, net and VAT, plus
    	// per-rate net (sumaWgStawekP) and VAT (sumaWgStawek2P) as dot-decimal strings.
    	Properties sumaWgStawekP= new Properties();
    	Properties sumaWgStawek2P= new Properties();

    	// podzial na strony, co najmniej jedna strona
    	int pageMax= ((rows.size()-1)/rowsPerPage+1);
    	// pageMax uses the same formula as raport2. With 0 invoices there is still one page, and
    	// it has no rate columns because wgstawek1r is empty.
    	for (int pageNo= 0; pageNo< pageMax; pageNo++) {
    		// stale, wykorzystywane do sum
    		BigDecimal sumaBrutto = new BigDecimal(0);
    		BigDecimal sumaNetto = new BigDecimal(0);
    		BigDecimal sumaVAT = new BigDecimal(0);

    		sumaBrutto= sumaBrutto.setScale(2);		// ustalamy 2 miejsca po przecinku
    		sumaNetto= sumaNetto.setScale(2);		// ustalamy 2 miejsca po przecinku
    		sumaVAT= sumaVAT.setScale(2);		// ustalamy 2 miejsca po przecinku

    		// Per-page net and VAT per rate. The row loop adds to every report rate, so both hold
    		// all rates once the page has a row, and they stay empty only on a page without rows.
    		Properties sumaWgStawek= new Properties();
    		Properties sumaWgStawek2= new Properties();

			/*
			 * Naglowki
			 */
			html+= "<table width=\"100%\" cellspacing=\"0\">\n";
			
			html+= "<tr><td class=\"tytul1\">";
			html+= p.getProperty("nazwa")+"<br>";
			html+= p.getProperty("adres")+" "+p.getProperty("adresnumer")+"<br>";
			html+= p.getProperty("miastokod")+" "+p.getProperty("miasto")+"<br>";
			html+= "NIP: "+p.getProperty("nip");
			html+= "</td>";

			html+= "<td class=\"tytul2\">";
			html+= "Ewidencja Sprzedaży VAT";
	    	if (p.getProperty("rs_oddnia")!= null) {
	    		html+= " za okres od: "+p.getProperty("rs_oddnia");
	    	}
	    	if (p.getProperty("rs_dodnia")!= null) {
	    		html+= " do: "+p.getProperty("rs_dodnia");
	    	}
			html+= "</td>";

			html+= "</tr></table>\n";
			
			/*
			 * Tabela wlasciwa
			 */
			html+= "<table width=\"100%\" cellspacing=\"0\">\n";
			
			// naglowek tabeli
			html+= "<tr><td class=\"tabelac\">Lp.</td>";
			html+= "<td class=\"tabelal\">Numer faktury</td>";
			html+= "<td class=\"tabelal\">Data<br>wystawienia<br>sprzedaży</td>";
			html+= "<td class=\"tabelal\">Kontrahent</td>";
			html+= "<td class=\"tabela\">Wartość<br>brutto</td>";
			html+= "<td class=\"tabela\">Wartość<br>netto<br>VAT</td>";
			// Rate columns follow the enumeration order of wgstawek1r, a hash order, not a sorted
			// one. The table does not change after the data loop, so the header, the rows and the
			// totals all list rates in the same order. The last column gets the class with a right
			// border: tabela1 here, tabela3 and tabela5 below.
			Enumeration keys= wgstawek1r.keys();
			while (keys.hasMoreElements()) {
				String k= (String) keys.nextElement();
				html+= "<td class=\"tabela";
				if (!keys.hasMoreElements()) {
					html+= "1";
				}
				html+= "\">"+k+"<br>netto<br>vat</td>";
			}
			html+= "</tr>\n";

			for (int r= pageNo* rowsPerPage; r< pageNo* rowsPerPage+ rowsPerPage&& r< rows.size(); r++) {
				Vector row= (Vector) rows.elementAt(r);

				// wiersz
				html+= "<tr><td class=\"tabela2c\">"+row.elementAt(0)+"</td>";
				html+= "<td class=\"tabela2l\">"+row.elementAt(1)+"</td>";
				html+= "<td class=\"tabela2l\">"+row.elementAt(2)+"</td>";
				html+= "<td class=\"tabela2l\">"+row.elementAt(3)+"</td>";
				html+= "<td class=\"tabela2\">"+row.elementAt(4)+"</td>";
				
				sumaBrutto= sumaBrutto.add(new BigDecimal(((String) row.elementAt(4)).replace(',', '.')));

				Properties wg= (Properties) row.elementAt(5);
				Properties wg2= (Properties) row.elementAt(6);

	    		BigDecimal razem1= new BigDecimal(0);
	    		BigDecimal razem2= new BigDecimal(0);
	    		// razem1 is the invoice net over all its rates. razem2 recomputes VAT from each
	    		// rate's rounded net, so it can differ by one rounding step from the sum of the
	    		// per-item VAT in wg2 that the rate columns show.
	    		keys= wg.keys();
				while (keys.hasMoreElements()) {
					String k= (String) keys.nextElement();
					BigDecimal cena= new BigDecimal(wg.getProperty(k));
					razem1= razem1.add(cena);

		    		BigDecimal vat= new BigDecimal(0);
		    		try {
		    			// Same rate parsing as in the item loop: the last character is dropped,
		    			// and the rate is 0 when the rest is not a number.
		    			vat= new BigDecimal(k.substring(0, k.length()-1));
		    		} catch (java.lang.NumberFormatException e) {
		    		}
		    		vat= vat.setScale(2);
		    		vat= vat.divide(new BigDecimal(100), BigDecimal.ROUND_HALF_UP);
		    		BigDecimal wartoscvat= cena.multiply(vat).setScale(2, BigDecimal.ROUND_HALF_UP);
		    		razem2= razem2.add(wartoscvat);
				}
				sumaNetto= sumaNetto.add(razem1);
				sumaVAT= sumaVAT.add(razem2);
				html+= "<td class=\"tabela2\">"+razem1.toString().replace('.', ',')+"<br>"+razem2.toString().replace('.', ',')+"</td>";
				// Every report rate gets a cell on every row, and a rate the invoice lacks shows
				// 0,00. That default uses a comma, which becomes a dot before parsing; the sums
				// are stored as dot strings.
				keys= wgstawek1r.keys();
				while (keys.hasMoreElements()) {
					String k= (String) keys.nextElement();
					String w= wg.getProperty(k);
					if (w== null) w= "0,00";
					String sw= sumaWgStawek.getProperty(k);
					if (sw== null) sw= "0.00";
					BigDecimal swd= new BigDecimal(sw);
					swd= swd.add(new BigDecimal(w.replace(',', '.')));
					sumaWgStawek.setProperty(k, swd.toString());
					
					String w2= wg2.getProperty(k);
					if (w2== null) w2= "0,00";
					String sw2= sumaWgStawek2.getProperty(k);
					if (sw2== null) sw2= "0.00";
					BigDecimal sw2d= new BigDecimal(sw2);
					sw2d= sw2d.add(new BigDecimal(w2.replace(',', '.')));
					sumaWgStawek2.setProperty(k, sw2d.toString());
					
					html+= "<td class=\"tabela";
					if (!keys.hasMoreElements()) {
						html+= "3";
					} else {
						html+= "2";
					}
					html+= "\">"+w.replace('.', ',')+"<br>"+w2.replace('.', ',')+"</td>";
				}

				html+= "</tr>\n";
			}
			
			// sumy stron, wyswietlane tylko, gdy wiecej niz jedna strona
			if (pageMax> 1) {
				// With one page, the page sum equals the grand total and the carry is zero, so
				// these rows are written only when pageMax > 1.
				html+= "<tr><td colspan=\"4\" class=\"tabela2l\">Suma strony</td>";
				html+= "<td class=\"tabela2\">"+sumaBrutto.toString().replace('.', ',')+"</td>";
				html+= "<td class=\"tabela2\">"+sumaNetto.toString().replace('.', ',')+"<br>"+sumaVAT.toString().replace('.', ',')+"</td>";
				
				keys= wgstawek1r.keys();
				while (keys.hasMoreElements()) {
					String k= (String) keys.nextElement();
					html+= "<td class=\"tabela";
					if (!keys.hasMoreElements()) {
						html+= "3";
					} else {
						html+= "2";
					}
					html+= "\">";
					// sumaWgStawek is empty only on a page without rows, and then the cell stays
					// blank.
					if (sumaWgStawek.getProperty(k)!= null) {
						html+= sumaWgStawek.getProperty(k).replace('.', ',')+"<br>";
						html+= sumaWgStawek2.getProperty(k).replace('.', ',');
					}
					html+= "</td>";
				}
				html+= "</tr>";
			
				// przeniesienie
				html+= "<tr><td colspan=\"4\" class=\"tabela2l\">Z przeniesienia</td>";
				// The Z przeniesienia row opens here and is finished in the blocks below, which
				// append its net/VAT and per-rate cells and then close it. The running totals are
				// updated between them whether or not the row is shown.
				html+= "<td class=\"tabela2\">"+sumaBruttoP.toString().replace('.', ',')+"</td>";
			}
			
			// Carried values are printed before this page's sums are added, so each carry covers
			// only earlier pages.
			sumaBruttoP= sumaBruttoP.add(sumaBrutto);
			if (pageMax> 1) {
				html+= "<td class=\"tabela2\">"+sumaNettoP.toString().replace('.', ',')+"<br>"+sumaVATP.toString().replace('.', ',')+"</td>";
			}
			
			sumaNettoP= sumaNettoP.add(sumaNetto);
			sumaVATP= sumaVATP.add(sumaVAT);

			keys= wgstawek1r.keys();
			while (keys.hasMoreElements()) {
				String k= (String) keys.nextElement();
				if (pageMax> 1) {
					html+= "<td class=\"tabela";
					if (!keys.hasMoreElements()) {
						html+= "3";
					} else {
						html+= "2";
					}
				}
				// This loop prints the carried per-rate values before adding, and also adds this
				// page's per-rate sums into the running ones. The adding must run even with one
				// page, because the grand total row reads sumaWgStawekP and sumaWgStawek2P;
				// afterwards every report rate has an entry in both.
				String wP= sumaWgStawekP.getProperty(k);
				if (wP== null) wP= "0.00";
				BigDecimal wPd= new BigDecimal(wP);
				String w= sumaWgStawek.getProperty(k);
				if (w== null) w= "0.00";
				wPd= wPd.add(new BigDecimal(w));
				wPd= wPd.setScale(2);
				sumaWgStawekP.setProperty(k, wPd.toString());
				if (pageMax> 1) {
					html+= "\">"+wP.replace('.', ',')+"<br>";
				}
				String w2P= sumaWgStawek2P.getProperty(k);
				if (w2P== null) w2P= "0.00";
				BigDecimal w2Pd= new BigDecimal(w2P);
				String w2= sumaWgStawek2.getProperty(k);
				if (w2== null) w2= "0.00";
				w2Pd= w2Pd.add(new BigDecimal(w2));
				w2Pd= w2Pd.setScale(2);
				sumaWgStawek2P.setProperty(k, w2Pd.toString());
				if (pageMax> 1) {
					html+= w2P.replace('.', ',')+"</td>";
				}
			}
			if (pageMax> 1) {
				html+= "</tr>";
			}
			
			// The grand total row covers everything through the current page, so on the last page
			// it is the total for the whole report.
			html+= "<tr><td colspan=\"4\" class=\"tabela4l\">Suma wszystkich stron</td>";
			html+= "<td class=\"tabela4\">"+sumaBruttoP.toString().replace('.', ',')+"</td>";
			html+= "<td class=\"tabela4\">"+sumaNettoP.toString().replace('.', ',')+"<br>"+sumaVATP.toString().replace('.', ',')+"</td>";

			keys= wgstawek1r.keys();
			while (keys.hasMoreElements()) {
				String k= (String) keys.nextElement();
				html+= "<td class=\"tabela";
				if (!keys.hasMoreElements()) {
					html+= "5";
				} else {
					html+= "4";
				}
				// getProperty cannot return null here, because the loop above stored every report
				// rate.
				html+= "\">"+sumaWgStawekP.getProperty(k).replace('.', ',')+"<br>";
				html+= sumaWgStawek2P.getProperty(k).replace('.', ',');
				html+= "</td>";
			}
			
			html+= "</tr>";
			html+= "</table>\n";
			
			/*
			 * Stronicowanie
			 */
			boolean bOstatnia= false;
			// Same last-page test as in raport2: only the last page's footer table has no page
			// break.
			if (rows.size()<= (pageNo+1)* rowsPerPage) bOstatnia= true;

			html+= "<table width=\"100%\" cellspacing=\"0\"";
			if (!bOstatnia) html+= "style=\"page-break-after: always;\"";
			html+= ">\n";

			html+= "<td class=\"strona\">Strona "+(pageNo+1);
			html+= " z "+(pageMax);
			html+= "</td>";
			html+= "</table>\n";
    	}

		html+= "</body>\n</html>";
	}
    
    /**
     * Keeps db for settings and connections. RESIZE is added to the default shell style so the
     * window can be resized, and close stores the size.
     */
    public RaportDlg(Shell parentShell, DB db) {
        super(parentShell);
        
        this.db= db;
        
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

     /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new FillLayout());
        // The container fills the dialog area through GridData, and its FillLayout gives the
        // browser or the fallback label all of that space.
        final GridData gd_container1 = new GridData(GridData.FILL_BOTH);
        container.setLayoutData(gd_container1);

        browser= null;
        
    	// tworzymy przegladarke
        try {
        	// An SWTError from the browser constructor means no browser could be created; a label
        	// then takes its place and browser stays null.
        	browser= new PBrowser(container, SWT.NONE);
        } catch (SWTError e) {
	        final Label label = new Label(container, SWT.NONE);
	        label.setText("Brak możliwości wydruku...");
        }

        // html is loaded only if setRaport ran before the dialog was created; a later setRaport
        // does not update the browser.
        if (browser!= null && html!= null) {
        	browser.setText(html);
        }
        
        setMessage(msg);
        setTitle("Raport: "+ msg);
        
        return area;
    }
    
   	@Override
	protected void createButtonsForButtonBar(Composite parent) {
    	// BACK_ID and DETAILS_ID only give these buttons ids. Dialog's default buttonPressed acts
    	// only on the OK and Cancel ids, so Zapisz and Drukuj leave the dialog open and do their
    	// work in the listeners. Drukuj is the default button.
    	Button b;
    	
    	// zapisz
        b= createButton(parent, IDialogConstants.BACK_ID, "Zapisz", false);
    	b.addSelectionListener(new SaveListener(this));

    	// drukuj
        b= createButton(parent, IDialogConstants.DETAILS_ID, "Drukuj", true);
    	b.addSelectionListener(new PrintListener(this));
    	// Without a browser there is nothing to print; the label says so.
    	b.setEnabled(browser!= null);

    	// zamknij
    	createButton(parent, IDialogConstants.CANCEL_ID, "Zamknij", false);
    }    
    
    @Override
    public boolean close() {
    	// The shell size is written into the settings and stored through db. This must come before
    	// super.close, which disposes the shell.
    	Properties p= db.getUstawienia();
    	
    	Point pt= getShell().getSize();

    	p.setProperty("raportdlg_w", ""+pt.x);
    	p.setProperty("raportdlg_h", ""+pt.y);

    	// zapis parametrow wlasciwoci do bazy
    	db.setUstawienia(p);

    	return super.close();
    }
    
    @Override
    protected Point getInitialSize() {
    	Properties p= db.getUstawienia();
    	
    	String px= p.getProperty("raportdlg_w");
    	String py= p.getProperty("raportdlg_h");

    	// computeSize with a 640 by 450 hint gives the base size. A stored width replaces the
    	// width; a stored height is used only when it is not smaller than the computed one, so a
    	// computed 500 with a stored 400 gives 500, and a stored 600 gives 600. A width that is
    	// not a number ends reading, and the height is then not read.
    	Point pt= this.getContents().computeSize(640, 450);
    	
    	// odczytywanie wysokosci i szerokosci okna ze wlasciwosci dokonywane w try catch,
    	// bo nie jestesmy pewni, czy wartosc jest poprawna
    	try {
    		if (px!= null) pt.x= Integer.valueOf(px);
    		int tmp= pt.y;
    		if (py!= null) pt.y= Integer.valueOf(py);
    		if (tmp> pt.y) pt.y= tmp;
    	} catch (NumberFormatException e) {
    	}
    	
    	return pt;
    }
    
    @Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
    	newShell.setText("Raport - Wydruk");
		// The window uses the parent shell's icon.
		newShell.setImage(this.getParentShell().getImage());
	}
}
