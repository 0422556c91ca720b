/*
 * Builds a printable HTML invoice from the invoice dialog's widgets, its item table and the
 * settings properties, and shows it in a print dialog when the print button is clicked. The click
 * handler first calls the dialog's saveData, then reads every value it needs straight from the
 * dialog's fields, so the dialog passed in at construction is the only shared state. One settings
 * flag, adresat_drukuj, switches between two layouts: with it the seller, buyer and addressee are
 * printed as three blocks without horizontal rules, and without it the seller and buyer are
 * printed with rules. Item rows are copied as text, net values are summed per VAT rate to build
 * the breakdown and totals, and the finished HTML goes to PrintDlg through setHTML before the
 * dialog is opened.
 */
package main;

import gui.Slownie;

import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableItem;

/**
 * Obsługa przycisku "Drukuj".
 * 
 */
final class PrintButtonListener extends SelectionAdapter 
{
	/**
	 * Dialog whose widgets, item table, database handle and invoice number are read on every
	 * click.
	 */
	final FakturaDlg faktura;
	PrintButtonListener(FakturaDlg dlg) 
	{
		faktura = dlg;
	}

	/**
	 * Builds the whole document into one string in page order, so each block below must be
	 * appended in the order it appears on the page.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		// Called before any widget or table value is read below.
		faktura.saveData();
		PrintDlg dlg = new PrintDlg(faktura.getShell(), faktura.db);
		// Settings source for the seller block, the optional contact and bank lines, the issuer
		// name and the adresat_drukuj layout flag.
		Properties p = faktura.db.getUstawienia();

		// bRabat is set as soon as one row's discount column (index 5) has text other than exactly
		// "0%"; for example "5%" or an empty cell both set it. It controls whether the discount
		// column is printed and whether the left colspans below are 6 or 5. The loop is bounded by
		// towar.size() but reads table rows, so the table must hold at least that many items, or
		// SWT's getItem throws.
		boolean bRabat = false;
		for (int i=0; i<faktura.towar.size(); i++)
		{
			TableItem item = faktura.table.getItem(i);
			String rabat = item.getText(5);
			if (!rabat.equals("0%"))
			{
				bRabat = true;
				break;
			}
		}

		// True only when the property is present and exactly "1"; a missing property or any other
		// value selects the layout with rules.
		boolean bAdresat = (p.getProperty("adresat_drukuj") != null) && (p.getProperty("adresat_drukuj").equals("1"));

		// The page is built by plain concatenation; each += creates a new String.
		String html = "";
		// naglowek
		html += "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n";
		html += "<html>\n";
		html += "<head>\n";
		html += "  <title>Faktura VAT nr "+ faktura.numer + "</title>\n";
		html += "  <link type=\"text/css\" href=\"style1.css\" rel=\"STYLESHEET\">\n";
		html += "<style>\n";
		html += "body {margin: 0px; padding: 0px;}\n";
		html += "table {margin: 0px; padding: 0px;}\n";
		html += "table.ramka {border: 1px solid #000000;}\n";
		html += "hr {color: black; height: 1px;}\n";
		html += "td {font-family: times; font-size: 14px; padding: 2px; vertical-align: top;}\n";
		html += "td.srodek {text-align: center; font-weight: bold; font-size: 18px; padding-top: 5px;}\n";
		html += "td.srodek1 {text-align: center; font-weight: normal; font-size: 12px; padding-top: 20px;}\n";
		html += "td.srodek2 {text-align: center; font-weight: normal; font-size: 14px;}\n";
		html += "td.prawa {text-align: right;}\n";
		html += "td.tabela {border: 1px solid #000000; border-right: 0px; background-color: #efefef; font-weight: bold; vertical-align: middle; font-size: 12px; border-bottom: 0px; text-align: right;}\n";
		html += "td.tabelal {border: 1px solid #000000; border-right: 0px; background-color: #efefef; font-weight: bold; vertical-align: middle; font-size: 12px; border-bottom: 0px; text-align: left;}\n";
		html += "td.tabelac {border: 1px solid #000000; border-right: 0px; background-color: #efefef; font-weight: bold; vertical-align: middle; font-size: 12px; border-bottom: 0px; text-align: center;}\n";
		html += "td.tabela1 {border: 1px solid #000000; background-color: #efefef; font-weight: bold; vertical-align: middle; font-size: 12px; border-bottom: 0px; text-align: right;}\n";
		html += "td.tabela2 {border: 1px solid #000000; border-right: 0px; font-weight: normal; vertical-align: middle; text-align: right; font-size: 12px; border-bottom: 0px;}\n";
		html += "td.tabelaz {font-weight: normal; vertical-align: middle; text-align: left; font-size: 12px;}\n";
		html += "td.tabela2t {border: 1px solid #000000; border-right: 0px; font-weight: normal; vertical-align: top; text-align: right; font-size: 12px; border-bottom: 0px;}\n";
		html += "td.tabela2c {border: 1px solid #000000; border-right: 0px; font-weight: normal; vertical-align: middle; text-align: center; font-size: 12px; border-bottom: 0px;}\n";
		html += "td.tabela2l {border: 1px solid #000000; border-right: 0px; font-weight: normal; vertical-align: middle; text-align: left; font-size: 12px; border-bottom: 0px;}\n";
		html += "td.tabela3 {border: 1px solid #000000; font-weight: normal; vertical-align: middle; text-align: right; font-size: 12px; border-bottom: 0px; text-align: right;}\n";
		html += "td.tabela_1 {border: 1px solid #000000; border-right: 0px; background-color: #efefef; font-weight: bold; vertical-align: middle; font-size: 12px; text-align: right;}\n";
		html += "td.tabela_1c {border: 1px solid #000000; border-right: 0px; background-color: #efefef; font-weight: bold; vertical-align: middle; font-size: 12px; text-align: center;}\n";
		html += "td.tabela1_1 {border: 1px solid #000000; background-color: #efefef; font-weight: bold; vertical-align: middle; font-size: 12px; text-align: right;}\n";
		html += "td.grube {font-weight: bold; font-size: 14px;}\n";
		html += "td.grube2 {font-weight: bold; font-size: 12px;}\n";
		html += "td.normal {font-weight: normal; font-size: 12px;}\n";
		html += ".ciemniej {background-color: #efefef; padding: 2px;}\n";
		html += ".grube {font-weight: bold; font-size: 14px;}\n";
		html += ".grube2 {font-weight: bold; font-size: 12px;}\n";
		html += "</style>\n";
		html += "</head>\n";
		html += "<body>\n";
		// Embeds an object with the id factory for the script below; printWindow returns without
		// doing anything when factory.object is not set, otherwise it sets an empty header, a
		// page-numbering footer and portrait mode, then calls Print(true).
		html += "<object id=\"factory\" viewastext  style=\"display:none\"\n"
			 	+ "classid=\"clsid:1663ed61-23eb-11d2-b92f-008048fdd814\">\n"
			 	+ "</object>\n";
		html += "<script>\n"
				+ "function printWindow() {\n"
				+ "if (!factory.object) {\n"
				+ "return\n"
				+ "} else {\n"
				+ "factory.printing.header = \"\";\n"
				+ "factory.printing.footer = \"&b&bStrona &p z &P\";\n"
				+ "factory.printing.portrait = true;\n"
				+ "factory.printing.Print(true);\n"
				+ "}\n}\n"
				+ "</script>\n";
		// Horizontal rules appear only in the layout without the addressee, here and at each later
		// check of bAdresat.
		if (!bAdresat)
			html += "<hr />\n";
		html += "<table width=\"100%\">\n";
		html += "<tr>\n";
		html += "<td class=\"prawa\" width=\"100%\" style=\"padding: 0px;\">\n";
		html += "<table width=\"100%\">\n";
		html += "<tr>\n";
		// Top-left cell: the seller block in the addressee layout, otherwise just a non-breaking
		// space.
		html += "<td width=\"60%\" style=\"text-align: left;\"><br>";
		if (bAdresat)
		{
			// Missing properties are not checked here; concatenating a null String prints the text
			// "null".
			html += "Sprzedawca:<br><span class=\"grube\">" + p.getProperty("nazwa") + "</span><br>" +
					p.getProperty("adres") + " " + p.getProperty("adresnumer") + "<br>" +
					p.getProperty("miastokod") + " " + p.getProperty("miasto") + "<br>" +
					"NIP: " + p.getProperty("nip") + "<br>";
			// Phone and e-mail lines are added only when the property exists and is non-empty.
			if (p.getProperty("telefony") != null && p.getProperty("telefony").length() > 0)
				html += "Kontakt: " +  p.getProperty("telefony") + "<br>";
			if (p.getProperty("email") != null && p.getProperty("email").length() > 0)
				html += "Adres e-mail: " +  p.getProperty("email") + "<br>";
			html += "&nbsp;<br>";
			// Bank and account are printed together only when the bank property is non-empty; the
			// account itself is not checked.
			if (p.getProperty("bank") != null && p.getProperty("bank").length() > 0)
				html += "Bank: " + p.getProperty("bank") + "<br>" +
					"Konto: " + p.getProperty("konto");
		}
		else
		{
			html += "&nbsp;";
		}
		html += "</td>\n";
		// Top-right cell with the place, issue date and sale date, taken as typed in the dialog.
		html += "<td width=\"40%\">        \n";
		html += "        <table width=\"100%\">\n";
		html += "        <tr>\n";
		html += "        <td width=\"60%\" style=\"padding: 0px;\">Miejsce wystawienia: </td>\n";
		html += "        <td width=\"58%\" style=\"padding: 0px;\">"+ faktura.textMiejsceWystawienia.getText()+"</td>\n";
		html += "        </tr>\n";
		html += "<tr>\n";
		html += "<td style=\"padding: 0px;\">Data wystawienia: </td>\n";
		html += "<td style=\"padding: 0px;\">"+ faktura.textDataWystawienia.getText() +"</td>\n";
		html += "</tr>\n";
		html += "<tr>\n";
		html += "<td style=\"padding: 0px;\">Data sprzeda\u017cy: </td>\n";
		html += "<td style=\"padding: 0px;\">"+ faktura.textDataSprzedazy.getText() + "</td>\n";
		html += "</tr>\n";
		html += "</table>\n";
		html += "</td>\n";
		html += "</tr>\n";
		html += "        </table>\n";
		if (!bAdresat)
			html += "<hr />\n";
		html += "</td>\n";
		html += "</tr>\n";
		html += "<tr>\n";
		html += "<td style=\"text-align: right;\">\n";
		html += "        <table width=\"100%\">\n";
		html += "        <tr>\n";
		// Lower-left cell: the buyer in the addressee layout, the seller otherwise.
		html += "        <td width=\"60%\"  style=\"text-align: left;\">";
		if (bAdresat)
		{
			// Buyer data come from the dialog's current widgets, not from the settings.
			html += "Nabywca:<br><span class=\"grube\">" + faktura.comboNazwa.getText() + "</span><br>" +
					faktura.textAdres.getText() + " " + faktura.textAdresNumer.getText() + "<br>" +
					faktura.textMiastoKod.getText() + " " + faktura.textMiasto.getText() + "<br>"+
					"NIP: " + faktura.comboNIP.getText();
		}
		else
		{
			html += "Sprzedawca:<br><span class=\"grube\">" + p.getProperty("nazwa") + "</span><br>" +
					p.getProperty("adres") + " " + p.getProperty("adresnumer") + "<br>" +
					p.getProperty("miastokod") + " " + p.getProperty("miasto") + "<br>" +
					"NIP: " + p.getProperty("nip") + "<br>";
			if (p.getProperty("telefony") != null && p.getProperty("telefony").length() > 0)
				html += "Kontakt: " +  p.getProperty("telefony") + "<br>";
			if (p.getProperty("email") != null && p.getProperty("email").length() > 0)
				html += "Adres e-mail: " +  p.getProperty("email") + "<br>";
			html += "&nbsp;<br>";
			if (p.getProperty("bank") != null && p.getProperty("bank").length() > 0)
				html += "Bank: " + p.getProperty("bank") + "<br>" +
					"Konto: " + p.getProperty("konto");
			
		}
		html += "</td>\n";
		html += "        <td width=\"40%\"  style=\"text-align: left;\">";
		// Same test as bAdresat, repeated against the properties.
		if (p.getProperty("adresat_drukuj") != null && p.getProperty("adresat_drukuj").equals("1"))
		{
			// użyj danych z adresata
			String nazwa = (faktura.textNazwa2.getText() == null || faktura.textNazwa2.getText().length() <= 0) ?
					faktura.comboNazwa.getText() : faktura.textNazwa2.getText();
			String adres = (faktura.textAdres2.getText() == null || faktura.textAdres2.getText().length() <= 0) ?
					(faktura.textAdres.getText() + " "+ faktura.textAdresNumer.getText()) :
					(faktura.textAdres2.getText() + " "+ faktura.textAdresNumer2.getText());
			String miasto = (faktura.textMiasto2.getText() == null || faktura.textMiasto2.getText().length() <= 0) ?
					(faktura.textMiastoKod.getText() + " "+ faktura.textMiasto.getText()) :
					(faktura.textMiastoKod2.getText() + " "+ faktura.textMiasto2.getText());

			html += "Adresat:<br><span class=\"grube\">" + nazwa + "</span><br>" + adres + "<br>" + miasto;
		}
		else
		{
			// Without the addressee layout the buyer takes the right-hand cell, including the NIP
			// line.
			html += "Nabywca:<br><span class=\"grube\">" + faktura.comboNazwa.getText() + "</span><br>" +
				faktura.textAdres.getText() + " " + faktura.textAdresNumer.getText() + "<br>" +
				faktura.textMiastoKod.getText() + " " + faktura.textMiasto.getText() + "<br>"+
				"NIP: " + faktura.comboNIP.getText();
		}
		html += "<br>\n";
		html += "&nbsp;<br>\n";
		html += "&nbsp;<br>";
		// Payment form and due date are printed as text straight from their widgets.
		html += "Forma p\u0142atno\u015bci: "+ faktura.comboPlatnosc.getText() +"<br>\n";
		html += "Termin p\u0142atno\u015bci: "+ faktura.textTerminPlatnosci.getText() +"\n";
		html += "</td>\n";
		html += "        </tr>\n";
		html += "        </table>\n";
		if (!bAdresat)
			html += "<hr />\n";
		html += "</td>\n";
		html += "</tr>\n";
		html += "<tr>\n";
		html += "<td class=\"srodek\">\n";
		html += "\n";
		html += "<table width=\"90%\">\n";
		html += "<tr>\n";
		html += "<td width=\"100%\" class=\"srodek\">\n";
		// The duplicate marker sits inside an HTML comment, so it is never rendered.
		html += "FAKTURA VAT NR "+ faktura.numer + "<!-- - DUPLIKAT --><br>\n";
		html += "</td>\n";
		html += "</tr>\n";
		html += "<tr>\n";
		html += "<td width=\"100%\" class=\"srodek2\">\n";
		html += "ORYGINA\u0141/KOPIA\n";		
		html += "</td>\n";
		html += "</tr>\n";
		html += "</table>\n";
		html += "\n";
		html += "</td>\n";
		html += "</tr>\n";
		html += "<tr>\n";
		html += "<td>\n";
		html += "\n";		
		// cellspacing 0 lets the per-cell borders of the class styles meet into a grid.
		html += "        <table width=\"100%\" cellspacing=\"0\">\n";
		html += "        <tr>\n";
		html += "        <td width=\"4%\" class=\"tabelac\">Lp.</td>\n";
		html += "        <td class=\"tabelal\">Nazwa towaru / us\u0142ugi <span style=\"font-weight: normal\">(PKWiU)</span></td>\n";
		html += "        <td width=\"5%\" class=\"tabelac\">J.m</td>\n";
		html += "        <td width=\"5%\" class=\"tabelac\">Ilo\u015b\u0107</td>\n";
		html += "        <td width=\"15%\" class=\"tabela\">Cena netto [z\u0142]</td>\n";
		if (bRabat)
			html += "        <td width=\"10%\" class=\"tabelac\">Rabat [%]</td>\n";
		html += "        <td width=\"10%\" class=\"tabela\">Warto\u015b\u0107 netto [z\u0142]</td>\n";
		html += "        <td width=\"5%\" class=\"tabelac\">Vat</td>\n";
		html += "        <td width=\"13%\" class=\"tabela\">Kwota Vat [z\u0142]</td>\n";
		html += "        <td width=\"16%\" class=\"tabela1\">Warto\u015b\u0107 brutto [z\u0142]</td>\n";
		html += "        </tr>\n";
		// Maps each VAT rate text (column 7) to the running net sum for that rate, stored as a
		// dot-decimal string, because Properties holds only strings.
		Properties wgstawek1 = new Properties();
		for (int i=0; i<faktura.towar.size(); i++)
		{
			// Column indices used: 0 number, 1 name, 2 code, 4 unit, 3 quantity, 6 net price, 5
			// discount, 8 net value, 7 rate, 9 VAT, 10 gross. Unit is printed before quantity.
			TableItem item = faktura.table.getItem(i);
			html += "<tr><td width=\"4%\" class=\"tabela2c\">"+ item.getText(0) +
					"</td>";
			// The code in column 2 is appended in parentheses only when it is non-empty.
			html += "<td class=\"tabela2l\">"+ item.getText(1) +
					((item.getText(2) == null || item.getText(2).length() == 0) ? "" : (" (" + item.getText(2) +")")) +
				 	"</td>";
			html += "<td width=\"5%\" class=\"tabela2c\">"+ item.getText(4) +
					"</td>";
			html += "<td width=\"5%\" class=\"tabela2c\">"+ item.getText(3) +
					"</td>";
			html += "<td width=\"15%\" class=\"tabela2\">"+ item.getText(6) +
					"</td>";
			if (bRabat)
				html += "<td width=\"10%\" class=\"tabela2c\">"+ item.getText(5) +
					"</td>";
			html += "<td width=\"10%\" class=\"tabela2\">"+ item.getText(8) +
					"</td>";
			html += "<td width=\"5%\" class=\"tabela2c\">"+ item.getText(7) +
					"</td>";
			html += "<td width=\"13%\" class=\"tabela2\">"+ item.getText(9) +
					"</td>";
			html += "<td width=\"16%\" class=\"tabela3\">"+ item.getText(10) +
					"</td>";
			html += "</tr>"; 

			// sumowanie wartości netto według stawek VAT
			String w = wgstawek1.getProperty(item.getText(7));
			// The first row seen for a rate starts its sum at zero.
			if (w == null)
				w = "0";
			BigDecimal ww = new BigDecimal(w);
			// Column 8 must be a plain number with at most a comma as the decimal sign, otherwise
			// the BigDecimal constructor throws NumberFormatException. Example: "100,50" then
			// "20,00" under "23%" stores "120.50".
			ww = ww.add(new BigDecimal(item.getText(8).replace(',', '.')));
			wgstawek1.setProperty(item.getText(7), ww.toString());
		}
		// A Properties enumeration follows hash order, so the rate rows appear in no fixed order,
		// not in the order of the items.
		Enumeration keys = wgstawek1.keys();
		BigDecimal razem1 = new BigDecimal(0);
		BigDecimal razem2 = new BigDecimal(0);
		BigDecimal razem3 = new BigDecimal(0);
		// Ensures the "W tym" label cell is written only in the first rate row. Its rowspan equals
		// the number of distinct rates, and its colspan covers the columns before net value, so
		// the remaining four cells line up under net, rate, VAT and gross.
		boolean bWtym = false;
		while (keys.hasMoreElements())
		{
			String k = (String)(keys.nextElement());

			html += "\t<tr>\n";
			if (!bWtym)
			{
				html += "\t<td colspan=\"";
				html += bRabat ? "6" : "5";
				html += "\" class=\"tabela2t\"";
				html += " rowspan=\"";
				html += wgstawek1.size();
				html += "\">";
				bWtym = true;
				html += "W tym :";
				html += "</td>\n";
			}
			html += "<td  class=\"tabela2\">";
			// The stored sum uses a dot and is shown with a comma.
			html += wgstawek1.getProperty(k).replace('.', ',');
			html += "</td>\n";
			html += "<td class=\"tabela2c\">";
			html += k;
			html += "</td>\n";

			// razem1 accumulates the net sums; it is rounded to two places only at the end.
			BigDecimal cena = new BigDecimal(wgstawek1.getProperty(k));
			razem1 = razem1.add(cena);

			BigDecimal vat = new BigDecimal(0);
			// Drops the last character, so "23%" parses as 23. A rate whose text before the last
			// character is not a number, such as a word, leaves vat at 0 because the exception is
			// swallowed.
			try {
				vat = new BigDecimal(k.substring(0, k.length()-1));
			}catch(NumberFormatException ee) {
			}
			// setScale(2) without a rounding mode throws ArithmeticException for rates with more
			// than two decimals. The division keeps scale 2, so 23 becomes 23.00 and then 0.23.
			vat = vat.setScale(2);
			vat = vat.divide(new BigDecimal(100), BigDecimal.ROUND_HALF_UP);

			// VAT is computed once on the summed net per rate, so it can differ from the sum of
			// the rows' column 9. Example: 120.50 × 0.23 = 27.7150, rounded half up to 27.72.
			BigDecimal wartoscvat = cena.multiply(vat);	
			wartoscvat = wartoscvat.setScale(2, BigDecimal.ROUND_HALF_UP);
			razem2 = razem2.add(wartoscvat);	
			// Gross is net × (1 + rate), rounded on its own rather than net plus VAT. Example:
			// 120.50 × 1.23 = 148.2150, giving 148.22.
			vat = vat.add(new BigDecimal(1));
			BigDecimal wartoscbrutto = cena.multiply(vat);
			wartoscbrutto = wartoscbrutto.setScale(2, BigDecimal.ROUND_HALF_UP);
			razem3 = razem3.add(wartoscbrutto);
			
			html += "<td  class=\"tabela2\">";
			html += wartoscvat.toString().replace('.', ',');
			html += "</td>\n";
			html += "<td  class=\"tabela3\">";
			html += wartoscbrutto.toString().replace('.', ',');
			html += "</td>\n";
			html += "</tr>\n"; 
		}

		// razem
		razem1 = razem1.setScale(2, BigDecimal.ROUND_HALF_UP);
		razem2 = razem2.setScale(2, BigDecimal.ROUND_HALF_UP);
		razem3 = razem3.setScale(2, BigDecimal.ROUND_HALF_UP);

		html += "\t<tr>\n";
		// Same colspan rule as the "W tym" cell, so the totals line up under their columns.
		html += "\t<td colspan=\"";
		html += bRabat ? "6" : "5";
		html += "\" class=\"tabela_1\">Razem: </td>\n";
		html += "\t<td class=\"tabela_1\">"+ razem1.toString().replace('.', ',') +"</td>\n";
		// The rate column of the totals row shows a multiplication sign instead of a sum.
		html += "\t<td class=\"tabela_1c\">&times;</td>\n";
		html += "\t<td class=\"tabela_1\">"+ razem2.toString().replace('.', ',') +"</td>\n";
		html += "\t<td class=\"tabela1_1\">"+ razem3.toString().replace('.', ',') +"</td>\n";
		html += "\t</tr>\n";
		html += "\t</table>\n";
		html += "\n";		
		html += "</td>\n";
		html += "</tr>\n";
		html += "<tr>\n";
		html += "<td width=\"100%\" style=\"padding: 0px;\">\n";
		// jeśli notariusz, to dodaj dodatkowe
		if (faktura.db.isNotariusz())
		{
			// Sums the four fee fields; the whole fee section is printed only when that sum is
			// non-zero.
			BigDecimal r = faktura.textOplataSkarbowa.getBigDecimal();
			r = r.add(faktura.textPodatekOdDarowizn.getBigDecimal());
			r = r.add(faktura.textPodatekOdCzynnosci.getBigDecimal());
			r = r.add(faktura.textOplataSadowa.getBigDecimal());
			
			if (r.compareTo(new BigDecimal("0")) != 0)
			{
				html += "<table width=\"100%\">\n";
				html += "<tr>\n";
				// Repeats the table's gross total with the amount in words before the fees are
				// listed.
				html += "<td class=\"grube2\" width=\"25%\" colspan=\"2\">Razem: <b><nobr>"+
					razem3.toString().replace('.', ',') +"</b> z\u0142 "+
					"(s\u0142ownie : "+ Slownie.slownie(razem3) +")"+
				   "</td></tr></table>\n";
				html += "&nbsp;<br>\n";

				if (!bAdresat)
					html += "<hr />\n";
				
				html += "<table width=\"100%\">\n";
	    		// opłata skarbowa
	    		if (faktura.textOplataSkarbowa.getBigDecimal().compareTo(new BigDecimal("0")) != 0)
	    		{
					// Each fee row is printed only when its own value is non-zero. Its amount is
					// shown as the field's text, and the words are built from that same text.
					html += "<tr>\n";
					html += "<td class=\"normal\" width=\"25%\"" +
						"valign=\"top\">Op\u0142ata skarbowa: </td>" +
						"<td class=\"normal\" valign=\"top\"><b><nobr>"+
						faktura.textOplataSkarbowa.getText() +" z\u0142</nobr></b> (s\u0142ownie: "+ 
						Slownie.slownie(faktura.textOplataSkarbowa.getText()) +")"+
						   "</td>"+
					   "</tr>";
	    		}
	    		// podatek od darowizny
	    		if (faktura.textPodatekOdDarowizn.getBigDecimal().compareTo(new BigDecimal("0")) != 0)
	    		{
					html += "<tr><td class=\"normal\" align=\"left\" width=\"25%\">Podatek od darowizny: </td>" +
							"<td class=\"normal\" align=\"left\" valign=\"top\">"+
							"<b><nobr>"+ faktura.textPodatekOdDarowizn.getText() +" z\u0142</nobr></b>"+
							" (s\u0142ownie: "+
							Slownie.slownie(faktura.textPodatekOdDarowizn.getText()) +")"+
							"</td>"+
						"</tr>";
	    		}
	    		// podatek od czynności cywilno prawnych
	    		if (faktura.textPodatekOdCzynnosci.getBigDecimal().compareTo(new BigDecimal("0")) != 0)
	    		{
					html += "<tr><td class=\"normal\" align=\"left\" width=\"25%\">" +
						"Podatek od czynno\u015bci cywilno-prawnych: </td>"+
						"<td class=\"normal\" align=\"left\" valign=\"top\">"+
						"<b><nobr>"+ faktura.textPodatekOdCzynnosci.getText() +" z\u0142</nobr></b>"+
						" (s\u0142ownie: "+
						Slownie.slownie(faktura.textPodatekOdCzynnosci.getText()) +")"+
						"</td>"+
					"</tr>";
	    		}
	    		// opłata sądowa
	    		if (faktura.textOplataSadowa.getBigDecimal().compareTo(new BigDecimal("0")) != 0)
	    		{
					html += "<tr><td class=\"normal\" align=\"left\" width=\"25%\">Op\u0142ata s\u0105dowa: </td>" +
						"<td class=\"normal\" align=\"left\" valign=\"top\"><b><nobr>"+
							faktura.textOplataSadowa.getText() +" z\u0142</nobr></b>"+
							" (s\u0142ownie: " + Slownie.slownie(faktura.textOplataSadowa.getText()) +")"+
						"</td>"+
					"</tr>";
	    		}
	    		// razem
				html += "<tr>"+
					"<td class=\"grube2\" align=\"left\" colspan=2>"+
					"Razem: <b><nobr>"+ r.toString().replace('.', ',') +" z\u0142</nobr></b>"+
					" (s\u0142ownie: "+ Slownie.slownie(r) +")"+
					"</td>"+
				"</tr>"+
				"</table>";

				// The closing rule of the fee section follows the same layout rule as the others.
				if (!bAdresat)
					html += "<hr />\n";
			}
		}
		
		// suma
		html += "&nbsp;<br>\n";
		// The amount due comes from the dialog's calcRazem, not from the table totals above. The
		// remaining amount is the amount due minus paid, for example 148.22 − 100.00 = 48.22.
		BigDecimal razem = faktura.calcRazem();
		BigDecimal zaplacono = faktura.textZaplacono.getBigDecimal();
		BigDecimal pozostalo = razem.subtract(zaplacono);
		html += "<table width=\"100%\">\n";
		html += "<tr>\n";
		html += "<td class=\"grube\">Razem do zap\u0142aty: </td>\n";
		html += "<td width=\"80%\" class=\"grube\">"+ razem.toString().replace('.', ',') +
			" z\u0142 (s\u0142ownie: "+ Slownie.slownie(razem) +")"+"</td>\n";
		html += "</tr>\n";
		html += "<tr>\n";
		// When the settled checkbox is selected, the single "ZAPŁACONO" line replaces the paid and
		// remaining amounts, and pozostalo goes unused.
		if (faktura.buttonRozliczona.getSelection())
			html += "<td colspan=\"2\" class=\"tabelaz\">ZAP\u0141ACONO</td>\n";
		else
		{
			// The paid amount is printed as typed, while the remaining amount is computed from its
			// BigDecimal value.
			html += "<td colspan=\"2\" class=\"tabelaz\">Zap\u0142acono: "+ faktura.textZaplacono.getText() +" z\u0142\n";
			html += "&nbsp;&nbsp;&nbsp;&nbsp;Pozosta\u0142o do zap\u0142aty: "+ pozostalo.toString().replace('.', ',') +" z\u0142</td>\n";
		}
		html += "</tr>\n";
		html += "</table>\n";
		html += "</td>\n";
		html += "</tr>\n";        
		
		// ramki z podpisami
		html += "<tr>\n";
		html += "<td>\n";
		html += "\t<table width=\"90%\">\n";
		html += "\t<tr>\n";
		html += "\t<td width=\"50%\" class=\"srodek1\">Wystawi\u0142(a):";
		// The issuer's name is added under the signature label only when the setting is non-empty.
		if (p.getProperty("wystawil") != null && p.getProperty("wystawil").length() > 0)
			html += "<br>&nbsp;<br>" + p.getProperty("wystawil");
		html += "</td>\n";
		html += "\t<td width=\"50%\" class=\"srodek1\">Odebra\u0142(a):</td>\n";
		html += "\t</tr>\n";
		html += "\t</table>\n";
		html += "</td>\n";
		html += "</tr>\n";
		html += "</table>\n";
		// end
		html += "</body>\n";
		html += "</html>";

		// Hands the finished page and the invoice number to the print dialog; this must happen
		// before open.
		dlg.setHTML(html, faktura.numer);

		// Shows the print dialog with the page set above.
		dlg.open();
	}
};
