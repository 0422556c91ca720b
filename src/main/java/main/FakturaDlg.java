/*
 * Builds a JFace dialog that creates or edits one VAT invoice held in a JDBC database reached
 * through DB. createDialogArea lays out the buyer and recipient tabs, the date and payment fields,
 * the item table and the totals, then calls loadData. loadData fills the buyer combos from the
 * nabywca table and, when setFaktura supplied a key, loads the faktura row and its fakturatowar
 * items into towar. towar, a Vector of Properties, is the shared item list: loadTowar rebuilds the
 * table rows from it and calcRazem then writes the computed columns and the total into those rows.
 * okPressed calls saveData, which writes the invoice, its items and optionally the buyer record in
 * one transaction; close and getInitialSize keep the window and column sizes in the DB settings.
 */
package main;

import com.swtdesigner.ResourceManager;

import gui.DatePickerCombo;
import gui.TextControl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/*
 * Faktura VAT
 */
public class FakturaDlg extends TitleAreaDialog {

  /**
   * Checked by default; when it is checked at save time, saveData replaces the buyer's row in
   * nabywca with the values on screen.
   */
  private Button buttonDodajDoBazy;
  /**
   * Recipient fields on the "Adresat" tab, filled from the adresat_* columns of nabywca or faktura
   * and saved back to both tables.
   */
  Text textNazwa2;
  Text textAdres2;
  Text textAdresNumer2;
  Text textMiastoKod2;
  Text textMiasto2;
  Text textMiejsceWystawienia;
  private Label labelRazem;
  /**
   * When checked, calcRazem copies the computed total into textZaplacono and disables it; saveData
   * stores the state as "1" or "0".
   */
  Button buttonRozliczona;
  /**
   * The four fee fields are created only when db.isNotariusz() is true and stay null otherwise, so
   * calcRazem, loadData and saveData each read them behind the same check.
   */
  TextControl textOplataSkarbowa;
  TextControl textPodatekOdCzynnosci;
  TextControl textPodatekOdDarowizn;
  TextControl textOplataSadowa;
  Combo comboPlatnosc;
  /**
   * Amount paid, in comma-decimal text such as "0,00"; saved as typed, or overwritten with the
   * total while buttonRozliczona is checked.
   */
  TextControl textZaplacono;
  /**
   * Rows are index-aligned with towar: row i shows element i, and calcRazem writes into
   * table.getItem(i), so the table must be rebuilt by loadTowar whenever towar changes.
   */
  Table table;
  DatePickerCombo textDataWystawienia;
  Text textAdresNumer;
  Text textAdres;
  Text textMiastoKod;
  Text textMiasto;
  /**
   * Holds every nabywca name, ordered by name; its list is filled independently of comboNIP, so
   * positions in the two lists do not correspond.
   */
  Combo comboNazwa;
  Combo comboNIP;
  DatePickerCombo textDataSprzedazy;
  DatePickerCombo textTerminPlatnosci;

  /**
   * Klucz faktury tworzonej lub edytowanej
   */
  private String faktura=null;
  /**
   * Towary faktury
   */
  Vector towar = new Vector();
  /*
   * Numer faktury pobrany z bazy danych
   */
  String numer=null;
  /**
   * Polaczenie z baza danych
   */
  DB db=null;
  /**
   * Passed to db.getNumerFaktury; when it is non-null, the issue-date listener recomputes the
   * number and title even for an invoice that already exists.
   */
  protected String nowyNumer;

  /**
   * Must be called before the dialog's contents are created, because loadData and
   * createButtonsForButtonBar read faktura while the dialog is built; null means a new invoice.
   */
  public void setFaktura(String faktura) {
    this.faktura = faktura;
  }

  /**
   * SWT.RESIZE lets the user resize the window, and close stores the resulting size for
   * getInitialSize.
   */
  public FakturaDlg(Shell parentShell, DB db) {
    super(parentShell);
    setShellStyle(getShellStyle() | SWT.RESIZE);
    this.db=db;
  }

  /**
   * Builds all widgets, wires their listeners, sets today's dates and finally calls loadData,
   * which overwrites these defaults for an existing invoice.
   */
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);

    // Two equal-width columns: the buyer/recipient tabs on the left and the date/payment block on
    // the right; the item list, table and totals span both.
    Composite container = new Composite(area, SWT.NONE);
    GridLayout gridLayoutContainer = new GridLayout();
    gridLayoutContainer.numColumns = 2;
    gridLayoutContainer.makeColumnsEqualWidth=true;
    container.setLayout(gridLayoutContainer);
    container.setLayoutData(new GridData(GridData.FILL_BOTH));

    // dane nabywcy i adresata
    TabFolder tabFolder = new TabFolder(container, SWT.NONE);

    // Each tab page uses its own two-column grid, so every label is followed by its field on the
    // same row.
    GridLayout gridLayoutNabywca = new GridLayout();
    gridLayoutNabywca.numColumns = 2;
    GridLayout gridLayoutAdresat = new GridLayout();
    gridLayoutAdresat.numColumns = 2;
    tabFolder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    TabItem tabItemNabywca = new TabItem(tabFolder, SWT.NONE);
    tabItemNabywca.setText("Nabywca");

    Composite compositeNabywca = new Composite(tabFolder, SWT.NONE);
    tabItemNabywca.setControl(compositeNabywca);
    compositeNabywca.setLayout(gridLayoutNabywca);

    TabItem tabItemAdresat = new TabItem(tabFolder, SWT.NONE);
    tabItemAdresat.setText("Adresat");

    Composite compositeAdresat = new Composite(tabFolder, SWT.NONE);
    tabItemAdresat.setControl(compositeAdresat);
    compositeAdresat.setLayout(gridLayoutAdresat);

    // Widgets for different parents are created interleaved, which is harmless because each
    // GridLayout orders only its own children; within one parent the creation order decides the
    // label/field pairing.
    Label labelNazwa = new Label(compositeNabywca, SWT.NONE);
    labelNazwa.setText("Nazwa");

    Label labelNazwa2 = new Label(compositeAdresat, SWT.NONE);
    labelNazwa2.setText("Nazwa");

    textNazwa2 = new Text(compositeAdresat, SWT.BORDER);
    textNazwa2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Label labelAdres2 = new Label(compositeAdresat, SWT.NONE);
    labelAdres2.setText("Adres");

    // Zero margins keep the street and house-number fields flush with the single fields on the
    // other rows.
    Composite compositeAdres2 = new Composite(compositeAdresat, SWT.NONE);
    compositeAdres2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
    GridLayout gridLayoutAdres2 = new GridLayout();
    gridLayoutAdres2.marginHeight = 0;
    gridLayoutAdres2.marginWidth = 0;
    gridLayoutAdres2.numColumns = 2;
    compositeAdres2.setLayout(gridLayoutAdres2);

    textAdres2 = new Text(compositeAdres2, SWT.BORDER);
    GridData gridDataAdres2 = new GridData(GridData.FILL_HORIZONTAL);
    textAdres2.setLayoutData(gridDataAdres2);

    // Fixed 80-pixel width for the short field, while textAdres2 takes the remaining width.
    textAdresNumer2 = new Text(compositeAdres2, SWT.BORDER);
    GridData gridDataAdresNumer2 = new GridData();
    gridDataAdresNumer2.widthHint=80;
    textAdresNumer2.setLayoutData(gridDataAdresNumer2);

    Label labelKodMiasto2 = new Label(compositeAdresat, SWT.NONE);
    labelKodMiasto2.setText("Kod, Miasto");

    Composite compositeMiastoKod2 = new Composite(compositeAdresat, SWT.NONE);
    compositeMiastoKod2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
    GridLayout gridLayoutMiastoKod2 = new GridLayout();
    gridLayoutMiastoKod2.numColumns = 2;
    gridLayoutMiastoKod2.marginHeight=0;
    gridLayoutMiastoKod2.marginWidth=0;
    compositeMiastoKod2.setLayout(gridLayoutMiastoKod2);

    textMiastoKod2 = new Text(compositeMiastoKod2, SWT.BORDER);
    GridData gridDataMiastoKod2 = new GridData();
    gridDataMiastoKod2.widthHint=80;
    textMiastoKod2.setLayoutData(gridDataMiastoKod2);

    textMiasto2 = new Text(compositeMiastoKod2, SWT.BORDER);
    textMiasto2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    // data sprzedazy, miejsce wystawienia, sposob platnosci i termin
    Composite compositeDane = new Composite(container, SWT.NONE);
    // Right-hand block with labels indented by 20 pixels and their fields in the second column.
    GridLayout gridLayoutDane = new GridLayout();
    gridLayoutDane.numColumns = 2;
    compositeDane.setLayout(gridLayoutDane);
    compositeDane.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    // wypelnij dane nabywcy po wybraniu nazwy lub NIP-u
    final SelectionAdapter selectionListener = new SelectionAdapter() {
      // Runs on default selection, such as pressing Enter in the combo, not on a plain pick from
      // the list, and fills all buyer and recipient fields from nabywca.
      public void widgetDefaultSelected(SelectionEvent e) {
        PreparedStatement pstm=null;
        try {
          ResultSet rs = null;
          // The same listener serves both combos; the source widget decides whether the lookup key
          // is the name or the NIP.
          if (e.widget == comboNazwa) {
            /**
             * Wypelnij pola edycyjne danymi nabywcy
             */
            pstm = db.getConnection().prepareStatement("select nip,adres,adresnumer,miastokod,miasto,adresat_nazwa,adresat_adres,adresat_adresnumer,adresat_miastokod,adresat_miasto from nabywca where nazwa=? order by miasto");
            // Uses only the first matching row in miasto order; when no row matches, every field
            // keeps its current text.
            pstm.setString(1, comboNazwa.getText());
            rs = pstm.executeQuery();
            if (rs!=null && rs.next()) {
              comboNIP.setText(rs.getString(1));
              textAdres.setText(rs.getString(2));
              textAdresNumer.setText(rs.getString(3));
              textMiastoKod.setText(rs.getString(4));
              textMiasto.setText(rs.getString(5));
              textNazwa2.setText(rs.getString(6));
              textAdres2.setText(rs.getString(7));
              textAdresNumer2.setText(rs.getString(8));
              textMiastoKod2.setText(rs.getString(9));
              textMiasto2.setText(rs.getString(10));
            }
            // The first statement is closed before pstm is reused, leaving only the second one for
            // the finally block.
            if (rs!=null)
              rs.close();
            pstm.close();
            /**
             * Wybierz pozycje z listy NIP odpowiadajaca faktycznie wybranemu nabywcy
             */
            pstm = db.getConnection().prepareStatement("select nip from nabywca where nazwa=? order by miasto");
            // Walks all rows for the name and keeps the last NIP; with a single buyer of that name
            // this is the same NIP that was just written into comboNIP.
            pstm.setString(1, comboNazwa.getText());
            rs = pstm.executeQuery();
            String selectedNip=null;
            while (rs!=null && rs.next())
              selectedNip=rs.getString(1);
            if (rs!=null)
              rs.close();
            // indexOf returns -1 when the value is absent from the list, and Combo.select ignores
            // an out-of-range index, so the combo is then left with no selection but still shows
            // the text set above.
            int selected = comboNIP.indexOf(selectedNip);
            comboNIP.deselectAll();
            comboNIP.select(selected);
          } else {
            /**
             * Wypelnij pola edycyjne danymi nabywcy
             */
            pstm = db.getConnection().prepareStatement("select nazwa,adres,adresnumer,miastokod,miasto,adresat_nazwa,adresat_adres,adresat_adresnumer,adresat_miastokod,adresat_miasto from nabywca where nip=? order by miasto");
            // Mirror of the name branch: the NIP finds the buyer, fills the name and address
            // fields and then selects the matching name in comboNazwa.
            pstm.setString(1, comboNIP.getText());
            rs = pstm.executeQuery();
            if (rs!=null && rs.next()) {
              comboNazwa.setText(rs.getString(1));
              textAdres.setText(rs.getString(2));
              textAdresNumer.setText(rs.getString(3));
              textMiastoKod.setText(rs.getString(4));
              textMiasto.setText(rs.getString(5));
              textNazwa2.setText(rs.getString(6));
              textAdres2.setText(rs.getString(7));
              textAdresNumer2.setText(rs.getString(8));
              textMiastoKod2.setText(rs.getString(9));
              textMiasto2.setText(rs.getString(10));
            }
            if (rs!=null)
              rs.close();
            pstm.close();
            /**
             * Wybierz pozycje z listy Nazwa nabywcy odpowiadajaca faktycznie wybranemu NIPowi
             */
            pstm = db.getConnection().prepareStatement("select nazwa from nabywca where nip=? order by miasto");
            // Keeps the last matching name, in miasto order, as the one to select.
            pstm.setString(1, comboNIP.getText());
            rs = pstm.executeQuery();
            String selectedNazwa=null;
            while (rs!=null && rs.next())
              selectedNazwa=rs.getString(1);
            if (rs!=null)
              rs.close();
            // -1 for a name not in the list leaves comboNazwa without a selection after
            // deselectAll.
            int selected=comboNazwa.indexOf(selectedNazwa);
            comboNazwa.deselectAll();
            comboNazwa.select(selected);
          }
        } catch (SQLException es) { } finally {
          // Closes whichever statement is still open, including after an SQLException, which is
          // otherwise ignored and leaves the fields as they were.
          try { if (pstm!=null) pstm.close(); } catch (SQLException eClose) { }
        }

      }
    };

    // SWT notifies listeners in the order they were added, so the lookup listener fills the fields
    // before FakturaDlg$1 runs.
    comboNazwa = new Combo(compositeNabywca, SWT.NONE);
    comboNazwa.addSelectionListener(selectionListener);
    comboNazwa.addSelectionListener(new FakturaDlg$1(this));
    comboNazwa.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Label labelMiejsceWystawienia = new Label(compositeDane, SWT.NONE);
    GridData gridDataMiejsceWystawienia = new GridData();
    gridDataMiejsceWystawienia.horizontalIndent = 20;
    labelMiejsceWystawienia.setLayoutData(gridDataMiejsceWystawienia);
    labelMiejsceWystawienia.setText("Miejsce wystawienia");

    // Starts empty here; loadData fills it from the settings and, for an existing invoice, from
    // the faktura row.
    textMiejsceWystawienia = new Text(compositeDane, SWT.BORDER);
    textMiejsceWystawienia.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Label labelNIP = new Label(compositeNabywca, SWT.NONE);
    GridData gridDataNIP = new GridData();
    labelNIP.setLayoutData(gridDataNIP);
    labelNIP.setText("NIP");

    // Same two listeners and order as comboNazwa, so choosing a NIP fills the name and addresses.
    comboNIP = new Combo(compositeNabywca, SWT.NONE);
    comboNIP.addSelectionListener(selectionListener);
    comboNIP.addSelectionListener(new FakturaDlg$1(this));
    comboNIP.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

    Label labelDataWystawienia = new Label(compositeDane, SWT.NONE);
    GridData gridDataDataWystawienia = new GridData();
    gridDataDataWystawienia.horizontalIndent = 20;
    labelDataWystawienia.setLayoutData(gridDataDataWystawienia);
    labelDataWystawienia.setText("Data wystawienia");

    // Read-only, so the date changes only through the picker or setText.
    textDataWystawienia = new DatePickerCombo(compositeDane, SWT.BORDER | SWT.READ_ONLY);
    textDataWystawienia.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
    textDataWystawienia.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        // For an existing invoice without nowyNumer, the number loaded from the faktura row in
        // loadData stays unchanged.
        if (faktura==null || nowyNumer!=null) {
          // Called with false here, while saveData passes true when writing the insert. The result
          // here only feeds the title and the printout.
          numer = db.getNumerFaktury(textDataWystawienia.getText(), false, nowyNumer);
          // The title is the only place the user sees the computed number before saving.
          setTitle("Faktura VAT nr "+numer);
        }
      }
    });

    Label labelAdres = new Label(compositeNabywca, SWT.NONE);
    labelAdres.setText("Adres");

    Composite compositeAdres = new Composite(compositeNabywca, SWT.NONE);
    compositeAdres.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
    GridLayout gridLayoutAdres = new GridLayout();
    gridLayoutAdres.marginHeight = 0;
    gridLayoutAdres.marginWidth = 0;
    gridLayoutAdres.numColumns = 2;
    compositeAdres.setLayout(gridLayoutAdres);

    textAdres = new Text(compositeAdres, SWT.BORDER);
    GridData gridDataAdres = new GridData(GridData.FILL_HORIZONTAL);
    textAdres.setLayoutData(gridDataAdres);

    textAdresNumer = new Text(compositeAdres, SWT.BORDER);
    GridData gridDataAdresNumer = new GridData();
    gridDataAdresNumer.widthHint=80;
    textAdresNumer.setLayoutData(gridDataAdresNumer);

    Label labelDataSprzedazy = new Label(compositeDane, SWT.NONE);
    GridData gridDataDataSprzedazy = new GridData();
    gridDataDataSprzedazy.horizontalIndent = 20;
    labelDataSprzedazy.setLayoutData(gridDataDataSprzedazy);
    labelDataSprzedazy.setText("Data sprzedaży");

    // Sale date; defaults to the current time and is replaced from the faktura row when editing.
    textDataSprzedazy = new DatePickerCombo(compositeDane, SWT.BORDER | SWT.READ_ONLY);
    textDataSprzedazy.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

    Label labelKodMiasto = new Label(compositeNabywca, SWT.NONE);
    labelKodMiasto.setText("Kod, Miasto");

    Composite compositeMiasto = new Composite(compositeNabywca, SWT.NONE);
    compositeMiasto.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
    GridLayout gridLayoutMiasto = new GridLayout();
    gridLayoutMiasto.numColumns = 2;
    gridLayoutMiasto.marginHeight=0;
    gridLayoutMiasto.marginWidth=0;
    compositeMiasto.setLayout(gridLayoutMiasto);

    textMiastoKod = new Text(compositeMiasto, SWT.BORDER);
    GridData gridDataMiastoKod = new GridData();
    gridDataMiastoKod.widthHint=80;
    textMiastoKod.setLayoutData(gridDataMiastoKod);

    textMiasto = new Text(compositeMiasto, SWT.BORDER);
    textMiasto.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Label labelSposobPlatnosci = new Label(compositeDane, SWT.NONE);
    GridData gridDataSposobPlatnosci = new GridData();
    gridDataSposobPlatnosci.horizontalIndent = 20;
    labelSposobPlatnosci.setLayoutData(gridDataSposobPlatnosci);
    labelSposobPlatnosci.setText("Sposób płatności");

    // A read-only combo accepts setText only for text equal to one of its items, so a payment
    // value restored in loadData is shown only if it matches this list; index 0 is the default.
    comboPlatnosc = new Combo(compositeDane, SWT.READ_ONLY);
    comboPlatnosc.setItems(new String[] {"gotówka", "przelew", "przelew 3 dni", "przelew 7 dni", "przelew 14 dni", "przelew 21 dni"});
    comboPlatnosc.select(0);
    comboPlatnosc.addSelectionListener(new SelectionAdapter() {
      public void widgetDefaultSelected(SelectionEvent e) {       
        // Default selection resets the payment due date to the current time.
        textTerminPlatnosci.setText(db.getCurrentTime());
      } 
    });
    // Registered second, so it runs after the due date has been reset.
    comboPlatnosc.addSelectionListener(new FakturaDlg$3(this));
    GridData gridDataPlatnosc = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    gridDataPlatnosc.widthHint=150;
    comboPlatnosc.setLayoutData(gridDataPlatnosc);

    // Spans both columns of the buyer tab so the checkbox sits on its own row under the address
    // fields.
    buttonDodajDoBazy = new Button(compositeNabywca, SWT.CHECK);
    GridData gridDataButtonDodajDoBazy = new GridData();
    gridDataButtonDodajDoBazy.horizontalSpan = 2;
    buttonDodajDoBazy.setLayoutData(gridDataButtonDodajDoBazy);
    buttonDodajDoBazy.setSelection(true);
    buttonDodajDoBazy.setText("dodaj nabywcę do bazy");

    Label labelTerminPlatnosci = new Label(compositeDane, SWT.NONE);
    GridData gridDataTerminPlatnosci = new GridData();
    gridDataTerminPlatnosci.horizontalIndent = 20;
    labelTerminPlatnosci.setLayoutData(gridDataTerminPlatnosci);
    labelTerminPlatnosci.setText("Termin płatności");

    textTerminPlatnosci = new DatePickerCombo(compositeDane, SWT.BORDER | SWT.READ_ONLY);
    textTerminPlatnosci.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
    // Default due date; loadData overwrites it with the stored payment date for an existing
    // invoice.
    textTerminPlatnosci.setText(db.getCurrentTime());

    // lista towarów faktury
    Composite compositeLista = new Composite(container, SWT.NONE);
    // Four columns: the label grabs the free space and pushes the three buttons to the right.
    GridData gridDataLista = new GridData(GridData.FILL_HORIZONTAL);
    gridDataLista.horizontalSpan = 2;
    compositeLista.setLayoutData(gridDataLista);
    GridLayout gridLayoutLista = new GridLayout();
    gridLayoutLista.numColumns = 4;
    compositeLista.setLayout(gridLayoutLista);

    Label labelLista = new Label(compositeLista, SWT.NONE);
    labelLista.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));
    labelLista.setText("Lista towarów/usług");

    final Button buttonDodaj = new Button(compositeLista, SWT.NONE);
    buttonDodaj.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // On OK the new item is appended; loadTowar must run before calcRazem because calcRazem
        // writes into the table rows that loadTowar creates.
        TowarDlg dlg = new TowarDlg(getShell(),db);
        if (dlg.open()==Window.OK) { // czy towar dodany?
          towar.addElement(dlg.getData());
          loadTowar();
          calcRazem();
        }
        table.setFocus();
      }
    }); buttonDodaj.setText("Dodaj");

    Button buttonEdytuj = new Button(compositeLista, SWT.NONE);
    buttonEdytuj.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // With nothing selected the button only returns focus to the table.
        if (table.getSelectionCount()<=0) {
          table.setFocus();
          return;
        }
        if (table.getSelectionIndex()<0)
          return;

        TowarDlg dlg = new TowarDlg(getShell(),db);
        // Edits the stored Properties for the selected row; on OK the element at the same index is
        // replaced, keeping item order. The selection index is still valid here because the table
        // is not rebuilt until loadTowar.
        dlg.setData((Properties)towar.elementAt(table.getSelectionIndex()));
        if (dlg.open()==Window.OK) { // czy zmiany?
          towar.removeElementAt(table.getSelectionIndex());
          towar.insertElementAt(dlg.getData(), table.getSelectionIndex());
          loadTowar();
          calcRazem();
        }
        table.setFocus();
      }
    }); buttonEdytuj.setText("Edytuj");

    Button buttonUsun = new Button(compositeLista, SWT.NONE);
    buttonUsun.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        if (table.getSelectionCount()<=0) {
          table.setFocus();
          return;
        }
        if (table.getSelectionIndex()<0)
          return;

        // Removing from towar shifts later items down by one; loadTowar renumbers the Lp column to
        // match.
        towar.removeElementAt(table.getSelectionIndex());
        loadTowar();
        calcRazem();
        table.setFocus();
      }
    }); buttonUsun.setText("Usuń");

    table = new Table(container, SWT.FULL_SELECTION | SWT.BORDER);
    GridData gridDataTable = new GridData(GridData.FILL_BOTH);
    gridDataTable.horizontalSpan = 2;
    // Size hints: about 100 pixels high and 620 wide before the user resizes the window.
    gridDataTable.heightHint=100;
    gridDataTable.widthHint=620;
    table.setLayoutData(gridDataTable);
    table.setLinesVisible(true);
    table.setHeaderVisible(true);

    // Eleven columns, indices 0 to 10: 0 to 7 come from the item Properties in loadTowar, and 6
    // for gross-priced items plus 8 to 10 are computed by calcRazem.
    TableColumn columnLp = new TableColumn(table, SWT.CENTER);
    columnLp.setWidth(30);
    columnLp.setText("Lp.");

    TableColumn columnNazwa = new TableColumn(table, SWT.NONE);
    columnNazwa.setWidth(200);
    columnNazwa.setText("Nazwa");

    TableColumn columnPkwiu = new TableColumn(table, SWT.NONE);
    columnPkwiu.setWidth(50);
    columnPkwiu.setText("PKWiU");

    TableColumn columnIlosc = new TableColumn(table, SWT.CENTER);
    columnIlosc.setWidth(50);
    columnIlosc.setText("Ilość");

    TableColumn columnJm = new TableColumn(table, SWT.CENTER);
    columnJm.setWidth(40);
    columnJm.setText("Jm");

    TableColumn columnRabat = new TableColumn(table, SWT.CENTER);
    columnRabat.setWidth(50);
    columnRabat.setText("Rabat");

    TableColumn columnCenaNetto = new TableColumn(table, SWT.RIGHT);
    columnCenaNetto.setWidth(80);
    columnCenaNetto.setText("Cena netto");

    TableColumn columnVat = new TableColumn(table, SWT.CENTER);
    columnVat.setWidth(40);
    columnVat.setText("VAT");

    TableColumn columnWartoscNetto = new TableColumn(table, SWT.RIGHT);
    columnWartoscNetto.setWidth(80);
    columnWartoscNetto.setText("Wartość netto");

    TableColumn columnVatKwota = new TableColumn(table, SWT.RIGHT);
    columnVatKwota.setWidth(80);
    columnVatKwota.setText("VAT");

    TableColumn columnWartoscBrutto = new TableColumn(table, SWT.RIGHT);
    columnWartoscBrutto.setWidth(80);
    columnWartoscBrutto.setText("Wartość brutto");

    // Restores column widths under the key "fakturadlg"; close saves them under the same key, so
    // the two must match.
    db.setTableColumnWidth(table, "fakturadlg");

    table.addMouseListener(new FakturaDlg$7(this, buttonDodaj));

    // The fee block exists only in this mode, and its fields stay null otherwise.
    if (db.isNotariusz()) {
      Composite compositeSkarbowa = new Composite(container, SWT.NONE);
      GridLayout gridLayoutSkarbowa = new GridLayout();
      gridLayoutSkarbowa.numColumns = 3;
      compositeSkarbowa.setLayout(gridLayoutSkarbowa);
      GridData gridDataSkarbowa = new GridData(GridData.FILL_HORIZONTAL);
      gridDataSkarbowa.horizontalSpan = 2;
      compositeSkarbowa.setLayoutData(gridDataSkarbowa);

      Label labelOplataSkarbowa = new Label(compositeSkarbowa, SWT.NONE);
      labelOplataSkarbowa.setText("Opłata skarbowa");

      textOplataSkarbowa = new TextControl(compositeSkarbowa, SWT.BORDER|SWT.RIGHT); 
      textOplataSkarbowa.setType(TextControl.MONEY);
      // Starts at "0,00" so that calcRazem reads a valid amount before the user types anything.
      textOplataSkarbowa.setText("0,00");
      GridData gridDataOplataSkarbowa = new GridData();
      gridDataOplataSkarbowa.widthHint=100;
      textOplataSkarbowa.setLayoutData(gridDataOplataSkarbowa);
      // One shared adapter recomputes the total when any fee field loses focus, so a typed fee
      // enters the total only after the user leaves the field.
      FocusAdapter calcRazemAdapter = new FocusAdapter() {
        public void focusLost(FocusEvent e) {
          calcRazem();
        }
      };
      textOplataSkarbowa.addFocusListener(calcRazemAdapter);

      Label labelZl1 = new Label(compositeSkarbowa, SWT.NONE);
      labelZl1.setText("zł");

      Label labelPodatekOdDarowizn = new Label(compositeSkarbowa, SWT.NONE);
      labelPodatekOdDarowizn.setText("Podatek od darowizny");

      textPodatekOdDarowizn = new TextControl(compositeSkarbowa, SWT.BORDER|SWT.RIGHT);
      textPodatekOdDarowizn.setType(TextControl.MONEY);
      textPodatekOdDarowizn.setText("0,00");
      textPodatekOdDarowizn.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
      textPodatekOdDarowizn.addFocusListener(calcRazemAdapter);

      Label labelZl2 = new Label(compositeSkarbowa, SWT.NONE);
      labelZl2.setText("zł");

      Label labelPodatekOdCzynnosci = new Label(compositeSkarbowa, SWT.NONE);
      labelPodatekOdCzynnosci.setText("Podatek od czynności cywilno-prawnych");

      textPodatekOdCzynnosci = new TextControl(compositeSkarbowa, SWT.BORDER|SWT.RIGHT);
      textPodatekOdCzynnosci.setType(TextControl.MONEY);
      textPodatekOdCzynnosci.setText("0,00");
      textPodatekOdCzynnosci.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
      textPodatekOdCzynnosci.addFocusListener(calcRazemAdapter);

      Label labelZl3 = new Label(compositeSkarbowa, SWT.NONE);
      labelZl3.setText("zł");

      Label labelOplataSadowa = new Label(compositeSkarbowa, SWT.NONE);
      labelOplataSadowa.setText("Opłata sądowa");

      textOplataSadowa = new TextControl(compositeSkarbowa, SWT.BORDER|SWT.RIGHT);
      textOplataSadowa.setType(TextControl.MONEY);
      textOplataSadowa.setText("0,00");
      textOplataSadowa.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
      textOplataSadowa.addFocusListener(calcRazemAdapter);

      Label labelZl4 = new Label(compositeSkarbowa, SWT.NONE);
      labelZl4.setText("zł");
    }

    // do zaplaty i zaplacono
    Composite compositeRazem = new Composite(container, SWT.NONE);
    GridLayout gridLayoutRazem = new GridLayout();
    // Five columns on one row: total label, "Zapłacono" label, amount field, currency label and
    // the settled checkbox.
    gridLayoutRazem.numColumns = 5;
    compositeRazem.setLayout(gridLayoutRazem);
    GridData gridDataRazem = new GridData(GridData.FILL_HORIZONTAL);
    gridDataRazem.horizontalSpan = 2;
    compositeRazem.setLayoutData(gridDataRazem);

    labelRazem = new Label(compositeRazem, SWT.NONE);
    labelRazem.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // The total label starts empty; calcRazem sets its text, which for a new invoice first happens
    // when an item is added.
    labelRazem.setFont(ResourceManager.getBoldFont(labelRazem.getFont()));

    Label labelZaplacono = new Label(compositeRazem, SWT.NONE);
    labelZaplacono.setText("Zapłacono");

    textZaplacono = new TextControl(compositeRazem, SWT.BORDER|SWT.RIGHT);
    textZaplacono.setType(TextControl.MONEY);
    // Comma-decimal text, the same format calcRazem writes when it copies the total here.
    textZaplacono.setText("0,00");
    GridData gridDataZaplacono = new GridData();
    gridDataZaplacono.widthHint=100;
    textZaplacono.setLayoutData(gridDataZaplacono);

    Label labelZl5 = new Label(compositeRazem, SWT.NONE);
    labelZl5.setText("zł");

    buttonRozliczona = new Button(compositeRazem, SWT.CHECK);
    GridData gridDataRozliczona = new GridData();
    gridDataRozliczona.horizontalIndent = 20;
    buttonRozliczona.setLayoutData(gridDataRozliczona);
    buttonRozliczona.setText("rozliczona");
    buttonRozliczona.addSelectionListener(new SelectionAdapter() {
      // Default selection recomputes the total, which enables or disables textZaplacono according
      // to the checkbox.
      public void widgetDefaultSelected(SelectionEvent e) {
        calcRazem();
      }
    });
    buttonRozliczona.addSelectionListener(new FakturaDlg$9(this));

    textDataWystawienia.setText(db.getCurrentTime()); // ostatnia czynnoscy w tej strukturze po komponentach zwiazanych z datami
    // Sale date defaults to the current time as well; loadData runs afterwards and replaces it for
    // an existing invoice.
    textDataSprzedazy.setText(db.getCurrentTime());

    setMessage("Dane faktury VAT");

    // Runs last because it writes into every widget created above and its values must overwrite
    // the defaults.
    loadData();

    return area;
  }

  /**
   * Wyswietl liste towarów w tabeli
   */
  protected void loadTowar() {
    // Rebuilds every row from towar; columns 8 to 10 are left for calcRazem, which runs at the
    // end.
    table.removeAll();
    for (int i=0; i<towar.size(); i++) {
      TableItem item = new TableItem(table,SWT.NONE);
      // The Lp column is 1-based: the first element shows "1".
      item.setText(0, (i+1)+"");
      Properties p = (Properties)towar.elementAt(i);

      // A missing property leaves its cell empty instead of passing null to setText.
      if (p.getProperty("nazwa")!=null)
        item.setText(1, p.getProperty("nazwa"));
      if (p.getProperty("pkwiu")!=null)
        item.setText(2, p.getProperty("pkwiu"));
      // For example "2,000" shows as "2", "2," and "3.0" from the database as "2" and "3", while
      // "2,50" stays "2,50".
      if (p.getProperty("ilosc")!=null)
        item.setText(3, p.getProperty("ilosc").replaceAll("[,.][0]*$", "")); // usun jedynie zera po przecinku a nie wszystkie
      if (p.getProperty("jm")!=null)
        item.setText(4, p.getProperty("jm"));
      if (p.getProperty("rabat")!=null)
        item.setText(5, p.getProperty("rabat")+"%");
      if (p.getProperty("cena")!=null)
        item.setText(6, p.getProperty("cena"));
      if (p.getProperty("vat")!=null)
        item.setText(7, p.getProperty("vat"));
    }

    // Fills the computed columns of the rows just created and refreshes the total.
    calcRazem();
  }

  /**
   * Wypelnij kolumny tabeli, wylicz wartosci i do zaplaty
   * @return suma
   */
  protected BigDecimal calcRazem() {
    // For each item: a gross price is first turned into a net price, then net value = price ×
    // quantity minus the discount, VAT value = net × rate and gross = net × (1 + rate), each
    // rounded half-up to 2 places. Example: cena "100,00", netto, ilosc "2", rabat "10", vat "23%"
    // gives 200.00, less 20.00 is 180.00 net, 41.40 VAT and 221.40 gross. The gross values are
    // summed into the total.
    String text="Razem do zapłaty:  ";
    // oblicz wartosci
    BigDecimal suma = new BigDecimal(0);
    for (int i=0; i<towar.size(); i++) {
      Properties p = (Properties)towar.elementAt(i);
      // BigDecimal needs a dot, so "100,00" becomes "100.00" before parsing.
      BigDecimal cena=new BigDecimal(p.getProperty("cena").replace(',', '.'));
      BigDecimal vat = new BigDecimal(0);
      try {
        // Drops the last character of the rate, so "23%" becomes "23"; if what remains is not a
        // number, NumberFormatException is caught and the rate stays 0.
        vat = new BigDecimal(p.getProperty("vat").substring(0,p.getProperty("vat").length()-1));
      } catch (NumberFormatException e) { }
      vat=vat.setScale(2);
      // The second argument is a rounding mode (4, half-up), and the result keeps the dividend's
      // scale of 2: 23 → 23.00 → 0.23.
      vat=vat.divide(new BigDecimal(100),4);
      // The divide keeps the scale of the price: "108,00" at 8% becomes 100.00 and "123" at 23%
      // becomes 100. The net price replaces column 6, while the stored cena stays gross.
      if (p.getProperty("rodzaj_ceny").equalsIgnoreCase("brutto")) {
        // cena brutto - przelicz na cene netto wg stawki VAT towaru
        cena = cena.divide(vat.add(new BigDecimal(1)),BigDecimal.ROUND_HALF_UP);
        table.getItem(i).setText(6,cena.toString().replace('.', ','));
      }
      // Quantity uses the same comma-to-dot conversion; price 100.00 × "2" = 200.00.
      cena=cena.multiply(new BigDecimal(p.getProperty("ilosc").replace(',', '.')));
      BigDecimal rabat=new BigDecimal(p.getProperty("rabat"));
      rabat=rabat.setScale(2);
      // The discount is scaled to 4 places: 10 → 10.00 → 0.1000.
      rabat=rabat.divide(new BigDecimal(100),4,BigDecimal.ROUND_HALF_UP);
      // Subtracts the discount amount: 200.00 − 200.00 × 0.1000 = 180.000000.
      cena=cena.subtract(cena.multiply(rabat));
      BigDecimal wartoscnetto=cena.setScale(2, BigDecimal.ROUND_HALF_UP);
      // The VAT amount is rounded from the unrounded net: 180.000000 × 0.23 = 41.40.
      BigDecimal wartoscvat=cena.multiply(vat).setScale(2, BigDecimal.ROUND_HALF_UP);
      // The rate becomes a multiplier, 0.23 → 1.23, for the gross value.
      vat = vat.add(new BigDecimal(1));
      BigDecimal wartoscbrutto = cena.multiply(vat).setScale(2, BigDecimal.ROUND_HALF_UP);
      cena=cena.setScale(2, BigDecimal.ROUND_HALF_UP);
      table.getItem(i).setText(8,wartoscnetto.toString().replace('.', ','));
      table.getItem(i).setText(9,wartoscvat.toString().replace('.', ','));
      table.getItem(i).setText(10,wartoscbrutto.toString().replace('.', ','));
      // The total sums already-rounded gross values, so it can differ by cents from rounding the
      // unrounded sum once.
      suma = suma.add(wartoscbrutto);
    }

    // dolicz opłaty skarbowe
    if (db.isNotariusz()) {
      // Fees are added after the items, so they carry no VAT.
      suma=suma.add(textOplataSkarbowa.getBigDecimal());
      suma=suma.add(textPodatekOdDarowizn.getBigDecimal());
      suma=suma.add(textPodatekOdCzynnosci.getBigDecimal());
      suma=suma.add(textOplataSadowa.getBigDecimal());
    }

    // zaokraglij i pokaz kwote do zaplaty
    suma=suma.setScale(2, BigDecimal.ROUND_HALF_UP);
    labelRazem.setText(text+suma.toString().replace('.', ',')+" zł");

    // ustaw w polu edycyjnym z wartoscia na chwile obecna zwrocona suma
    if (buttonRozliczona.getSelection()) {
      // While the invoice is marked settled, the paid amount follows the total and cannot be
      // edited.
      textZaplacono.setText(suma.toString().replace('.', ','));
      textZaplacono.setEnabled(false);
    } else
      textZaplacono.setEnabled(true);

    // Returned as a dot-decimal BigDecimal; saveData stores it as do_zaplaty and loadData uses it
    // for the paid field.
    return suma;
  }

  /**
   * Wypelnij pola edycyjne danymi z bazy
   */
  private void loadData() {
    // wypelnij combo-nabywca, NIP-a, ...
    Statement stm=null;
    // Cleared before refilling so repeated calls do not duplicate entries.
    comboNazwa.removeAll();
    comboNIP.removeAll();
    try {
      stm = db.getConnection().createStatement();
      // Names and NIPs are read by separate queries in their own sort orders, which is why the
      // selection listener matches the other combo by value rather than by position.
      ResultSet rs = stm.executeQuery("select nazwa from nabywca order by nazwa");
      while (rs!=null && rs.next())
        comboNazwa.add(rs.getString(1));
      if (rs!=null)
        rs.close();
      rs = stm.executeQuery("select nip from nabywca order by nip");
      while (rs!=null && rs.next())
        comboNIP.add(rs.getString(1));
      if (rs!=null)
        rs.close();
      // Any SQLException is ignored, leaving the combos partly filled or empty.
      stm.close();
    } catch (SQLException e) {
    }

    Properties p = db.getUstawienia();
    // The settings value miejscewystawienia, written by saveData after each successful save, takes
    // precedence over miasto because it is applied second.
    if (p.getProperty("miasto")!=null)
      textMiejsceWystawienia.setText(p.getProperty("miasto"));
    if (p.getProperty("miejscewystawienia")!=null) // posiada wartosc wieksza od miasta
      textMiejsceWystawienia.setText(p.getProperty("miejscewystawienia"));

    // A new invoice stops here, keeping the defaults and an empty item list.
    if (faktura==null)
      return;

    // Cleared so that a repeated load does not append items twice.
    towar.clear();
    PreparedStatement pstm=null;
    ResultSet rs=null;
    try {
      String sql="select nabywca_nazwa,nabywca_nip,nabywca_adres,nabywca_adresnumer,nabywca_miastokod,nabywca_miasto,miejscewystawienia,datawystawienia,datasprzedazy,dataplatnosci,platnosc,rozliczona,oplata_skarbowa,podatek_od_darowizny,podatek_od_czynnosci,oplata_sadowa,zaplacono,numer,adresat_nazwa,adresat_adres,adresat_adresnumer,adresat_miastokod,adresat_miasto from faktura where faktura=?";
      pstm=db.getConnection().prepareStatement(sql);
      pstm.setString(1, faktura);
      rs=pstm.executeQuery();
      // If no row matches the key, every field keeps its default.
      if (rs.next()) {
        comboNazwa.setText(rs.getString(1));
        comboNIP.setText(rs.getString(2));
        textAdres.setText(rs.getString(3));
        textAdresNumer.setText(rs.getString(4));
        textMiastoKod.setText(rs.getString(5));
        textMiasto.setText(rs.getString(6));
        textMiejsceWystawienia.setText(rs.getString(7));
        textDataWystawienia.setText(rs.getString(8));
        textDataSprzedazy.setText(rs.getString(9));
        textTerminPlatnosci.setText(rs.getString(10));
        comboPlatnosc.setText(rs.getString(11));
        // Any positive stored value counts as settled.
        buttonRozliczona.setSelection(rs.getInt(12)>0);
        // The fee fields exist only in this mode.
        if (db.isNotariusz()) {
          textOplataSkarbowa.setText(rs.getString(13));
          textPodatekOdDarowizn.setText(rs.getString(14));
          textPodatekOdCzynnosci.setText(rs.getString(15));
          textOplataSadowa.setText(rs.getString(16));
        }
        textZaplacono.setText(rs.getString(17));
        // numer from the row is what the title shows while editing.
        numer=rs.getString(18);
        textNazwa2.setText(rs.getString(19));
        textAdres2.setText(rs.getString(20));
        textAdresNumer2.setText(rs.getString(21));
        textMiastoKod2.setText(rs.getString(22));
        textMiasto2.setText(rs.getString(23));
        setTitle("Faktura VAT nr "+numer);
      }
      rs.close();
      pstm.close();

      // Items are read back in fakturatowar order, and each one becomes a Properties element
      // carrying the keys that loadTowar, calcRazem and saveData read.
      sql="select nazwa,pkwiu,ilosc,jm,rabat,cena,vat,rodzaj_ceny from fakturatowar where faktura=? order by fakturatowar";
      pstm=db.getConnection().prepareStatement(sql);
      pstm.setString(1, faktura);
      rs=pstm.executeQuery();

      while (rs!=null && rs.next()) {
        // The local p that held the settings is reused here for each new item.
        p=new Properties();
        p.setProperty("nazwa", rs.getString(1));
        p.setProperty("pkwiu", rs.getString(2));
        p.setProperty("ilosc", rs.getString(3));
        p.setProperty("jm", rs.getString(4));
        p.setProperty("rabat", rs.getString(5));
        p.setProperty("cena", rs.getString(6));
        p.setProperty("vat", rs.getString(7));
        p.setProperty("rodzaj_ceny", rs.getString(8));
        towar.addElement(p);
      }
      if (rs!=null)
        rs.close();
      pstm.close();
    } catch (SQLException e) { 
      // On an SQLException the stack trace is printed, and whatever was loaded is still shown
      // below.
      e.printStackTrace();
    }

    // Rebuilds the rows from the loaded items; calcRazem runs inside it and again below for the
    // return value.
    loadTowar();
    // jesli faktura juz rozliczona, ustaw 'zaplacono' na kwote do zaplaty
    BigDecimal razem = calcRazem();
    // For a settled invoice the paid field shows the freshly computed total and is disabled.
    if (buttonRozliczona.getSelection()) {
      textZaplacono.setEnabled(false);
      textZaplacono.setText(razem.toString().replace('.', ','));
    }
  }

  /**
   * Zapisz rozmiar okna 
   */
  public boolean close() {
    // Column widths are saved under "fakturadlg", the key createDialogArea restores from.
    db.saveTableColumnWidth(table, "fakturadlg");

    // The current shell size goes into the settings as fakturawnd_w and fakturawnd_h, which
    // getInitialSize reads.
    Properties p = db.getUstawienia();
    Point pt = getShell().getSize();
    p.setProperty("fakturawnd_w",pt.x+"");
    p.setProperty("fakturawnd_h",pt.y+"");
    db.setUstawienia(p);

    // Returns super.close()'s result so callers still see whether the window closed.
    return super.close();
  }

  /**
   * Zapisz fakture w bazie danych.
   * @return sukces lub porazka operacji
   */
  final boolean saveData() { 
    // Returns false without a database, so okPressed keeps the dialog open.
    if (db==null)
      return false;

    // The insert binds 32 parameters: the number, 8 seller values from the settings, 6 buyer and 5
    // recipient fields, 6 place/date/payment values, 4 fees, the total and the paid amount.
    String sql="insert into faktura (numer,sprzedawca_nazwa,sprzedawca_nip,sprzedawca_adres,sprzedawca_adresnumer,sprzedawca_miastokod,sprzedawca_miasto,sprzedawca_bank,sprzedawca_konto,nabywca_nazwa,nabywca_nip,nabywca_adres,nabywca_adresnumer,nabywca_miastokod,nabywca_miasto,adresat_nazwa,adresat_adres,adresat_adresnumer,adresat_miastokod,adresat_miasto,miejscewystawienia,datawystawienia,datasprzedazy,dataplatnosci,platnosc,rozliczona,oplata_skarbowa,podatek_od_darowizny,podatek_od_czynnosci,oplata_sadowa,do_zaplaty,zaplacono) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    // The update binds 24 parameters: the shared 23 buyer-to-paid values and the key last for the
    // WHERE clause.
    if (faktura!=null) 
      sql="update faktura set nabywca_nazwa=?,nabywca_nip=?,nabywca_adres=?,nabywca_adresnumer=?,nabywca_miastokod=?,nabywca_miasto=?,adresat_nazwa=?,adresat_adres=?,adresat_adresnumer=?,adresat_miastokod=?,adresat_miasto=?,miejscewystawienia=?,datawystawienia=?,datasprzedazy=?,dataplatnosci=?,platnosc=?,rozliczona=?,oplata_skarbowa=?,podatek_od_darowizny=?,podatek_od_czynnosci=?,oplata_sadowa=?,do_zaplaty=?,zaplacono=? where faktura=?";
    PreparedStatement pstm=null;
    // Parameter positions are counted with i, so the shared block below must list its values in
    // the same order as the columns in both SQL strings.
    int i=0;
    Connection con = db.getConnection();
    try {
      // All statements up to commit form one transaction, so a failure leaves neither a partial
      // invoice nor a partial item list.
      con.setAutoCommit(false);
      pstm=db.getConnection().prepareStatement(sql);
      if (faktura==null) {
        Properties p = db.getUstawienia();
        // The number is computed with true here, inside the transaction, while the date listener
        // uses false only for display.
        i++; pstm.setString(i,db.getNumerFaktury(textDataWystawienia.getText(), true, nowyNumer));		// ustaw nowy numer faktury
        i++; pstm.setString(i,p.getProperty("nazwa"));							// dane sprzedawcy z ustawien
        i++; pstm.setString(i,p.getProperty("nip"));
        i++; pstm.setString(i,p.getProperty("adres"));
        i++; pstm.setString(i,p.getProperty("adresnumer"));
        i++; pstm.setString(i,p.getProperty("miastokod"));
        i++; pstm.setString(i,p.getProperty("miasto"));
        i++; pstm.setString(i,p.getProperty("bank"));
        i++; pstm.setString(i,p.getProperty("konto"));
      }
      // This block is shared by insert and update, starting at position 10 for insert and at 1 for
      // update.
      i++; pstm.setString(i,comboNazwa.getText());				// dane nabywcy i adresata
      i++; pstm.setString(i,comboNIP.getText());
      i++; pstm.setString(i,textAdres.getText());
      i++; pstm.setString(i,textAdresNumer.getText());
      i++; pstm.setString(i,textMiastoKod.getText());
      i++; pstm.setString(i,textMiasto.getText());
      i++; pstm.setString(i,textNazwa2.getText());
      i++; pstm.setString(i,textAdres2.getText());
      i++; pstm.setString(i,textAdresNumer2.getText());
      i++; pstm.setString(i,textMiastoKod2.getText());
      i++; pstm.setString(i,textMiasto2.getText());
      i++; pstm.setString(i,textMiejsceWystawienia.getText());
      i++; pstm.setString(i,textDataWystawienia.getText());
      i++; pstm.setString(i,textDataSprzedazy.getText());
      i++; pstm.setString(i,textTerminPlatnosci.getText());
      i++; pstm.setString(i,comboPlatnosc.getText());
      // Stored as "1" or "0"; loadData treats any value above 0 as settled.
      i++; pstm.setString(i,buttonRozliczona.getSelection()?"1":"0");
      if (db.isNotariusz()) {
        i++; pstm.setString(i,textOplataSkarbowa.getText());
        i++; pstm.setString(i,textPodatekOdDarowizn.getText());
        i++; pstm.setString(i,textPodatekOdCzynnosci.getText());
        i++; pstm.setString(i,textOplataSadowa.getText());
      } else {
        // Without the fee fields, zeros are written so both SQL strings keep their parameter
        // count.
        i++; pstm.setString(i,"0");
        i++; pstm.setString(i,"0");
        i++; pstm.setString(i,"0");
        i++; pstm.setString(i,"0");
      }
      // The total is written with a dot, for example "221.40", while the other money fields are
      // stored as typed with a comma.
      i++; pstm.setString(i,calcRazem().toString());
      i++; pstm.setString(i,textZaplacono.getText());
      if (faktura!=null){
        // The key is bound last, matching the WHERE clause of the update.
        i++; pstm.setString(i,faktura);
      }
      pstm.execute();
      pstm.close();

      // odczytaj klucz najnowszej faktury
      if (faktura==null) {
        // After an insert, the largest faktura key is taken as the new invoice's key; storing it
        // in faktura makes later saves in the same dialog, such as saving before printing, run as
        // updates.
        Statement stm=null;
        ResultSet rs=null;
        stm=db.getConnection().createStatement();
        rs=stm.executeQuery("select max(faktura) from faktura");
        if (rs!=null && rs.next())
          faktura=rs.getString(1);
        if (rs!=null)
          rs.close();
        stm.close();
      }

      // zapisz liste towarów
      if (faktura!=null) {
        // Items are replaced wholesale: every stored row for the invoice is deleted and towar is
        // reinserted in order, so an empty towar leaves the invoice with no items.
        sql="delete from fakturatowar where faktura=?";
        pstm=db.getConnection().prepareStatement(sql);
        pstm.setString(1,faktura);
        pstm.execute();
        pstm.close();

        for (i=0;i<towar.size();i++) {
          Properties p = (Properties)towar.elementAt(i);

          // Each item is written with the same eight keys that loadData reads back.
          sql="insert into fakturatowar (faktura,nazwa,pkwiu,ilosc,jm,rabat,cena,vat,rodzaj_ceny) values(?,?,?,?,?,?,?,?,?)";
          pstm=db.getConnection().prepareStatement(sql);
          pstm.setString(1,faktura);
          pstm.setString(2,p.getProperty("nazwa"));
          pstm.setString(3,p.getProperty("pkwiu"));
          pstm.setString(4,p.getProperty("ilosc"));
          pstm.setString(5,p.getProperty("jm"));
          pstm.setString(6,p.getProperty("rabat"));
          pstm.setString(7,p.getProperty("cena"));
          pstm.setString(8,p.getProperty("vat"));
          pstm.setString(9,p.getProperty("rodzaj_ceny"));
          pstm.execute();
          pstm.close();
        }
      }

      // dodaj nabywce do bazy
      if (buttonDodajDoBazy.getSelection()) {
        // Deletes every buyer sharing either the name or the NIP, then inserts one row, so a name
        // and a NIP each appear in at most one record; changing the NIP of a known name replaces
        // the old record.
        sql ="delete from nabywca where nazwa=? or nip=?";
        pstm=db.getConnection().prepareStatement(sql);
        pstm.setString(1, comboNazwa.getText());
        pstm.setString(2, comboNIP.getText());
        pstm.execute();
        pstm.close();

        sql="insert into nabywca (nazwa,nip,adres,adresnumer,miastokod,miasto,adresat_nazwa,adresat_adres,adresat_adresnumer,adresat_miastokod,adresat_miasto) values(?,?,?,?,?,?,?,?,?,?,?)";
        pstm=db.getConnection().prepareStatement(sql);
        i = 0;
        i++; pstm.setString(i,comboNazwa.getText());
        i++; pstm.setString(i,comboNIP.getText());
        i++; pstm.setString(i,textAdres.getText());
        i++; pstm.setString(i,textAdresNumer.getText());
        i++; pstm.setString(i,textMiastoKod.getText());
        i++; pstm.setString(i,textMiasto.getText());
        i++; pstm.setString(i,textNazwa2.getText());
        i++; pstm.setString(i,textAdres2.getText());
        i++; pstm.setString(i,textAdresNumer2.getText());
        i++; pstm.setString(i,textMiastoKod2.getText());
        i++; pstm.setString(i,textMiasto2.getText());
        pstm.execute();
        pstm.close();
      }

      // Commit comes before the settings change, so the issue place is remembered only after a
      // successful save.
      con.commit();
      Properties p = db.getUstawienia();
      // Becomes the default issue place the next time the dialog opens.
      p.setProperty("miejscewystawienia", textMiejsceWystawienia.getText());
      db.setUstawienia(p);
    } catch (SQLException e) {
      // The error is printed, the open transaction is rolled back and false is returned, so
      // okPressed keeps the dialog open with the user's input.
      System.err.println("FakturaDlg()::saveData(): "+e);
      // wycofaj niepelny zapis
      try { con.rollback(); } catch (SQLException eRollback) { }
      return false;
    } finally {
      // Auto-commit is restored on both paths so other users of the shared connection are not left
      // inside a transaction.
      try { con.setAutoCommit(true); } catch (SQLException e) { }
    }

    return true;
  }

  /**
   * Nacisniecie OK w dialogu
   */
  protected void okPressed() {
    // The dialog closes only after a successful save; on failure it stays open.
    if (saveData())
      super.okPressed();
  }

  protected void createButtonsForButtonBar(Composite parent) {
    // OK is the default button, so Enter in a text field can trigger okPressed and the save.
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);

    // JFace's Dialog.buttonPressed acts only on OK and CANCEL, so this PROCEED_ID button does its
    // work only through its own listener.
    Button buttonDrukuj = createButton(parent, IDialogConstants.PROCEED_ID, "Drukuj", false);
    // The invoice is saved first, then its page is built and shown in PrintDlg.
    buttonDrukuj.addSelectionListener(new PrintButtonListener(this));

    // dodaj opcje zmiany numeru faktury jesli uzytkownik sobie zyczy
    Properties p = db.getUstawienia();
    // Offered only for a new invoice and only when the setting zmiana_numeru is exactly "1".
    if (faktura==null && p.getProperty("zmiana_numeru")!=null && p.getProperty("zmiana_numeru").equals("1")) {
      Button buttonZmienNumer = createButton(parent, IDialogConstants.PROCEED_ID, "Zmień numer", false);
      buttonZmienNumer.addSelectionListener(new FakturaDlg$11(this));
    }

    // Cancel closes without saving, while close still stores the window and column sizes.
    createButton(parent, IDialogConstants.CANCEL_ID, "Anuluj", false);
  }

  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    // The parent window's icon is reused for the dialog.
    newShell.setText("Faktura");
    newShell.setImage(getParentShell().getImage());
  }

  /**
   * Rozmiar okna dialogu pobrany z konfiguracji
   */
  protected Point getInitialSize() {
    // The stored size comes from the values close saved; a missing value keeps the computed one.
    Properties p = db.getUstawienia();
    String px = p.getProperty("fakturawnd_w");
    String py = p.getProperty("fakturawnd_h");

    // Width is 640, and height is computed for that width.
    Point pt = getContents().computeSize(640,SWT.DEFAULT);
    // A non-numeric stored value throws NumberFormatException, leaving the remaining computed
    // values in place; for example a bad width keeps both computed width and height.
    try {
      if (px!=null)
        pt.x=Integer.valueOf(px); 
      // The height is the larger of the stored and computed values, so the form is never cut off:
      // computed 520 and stored 480 gives 520, stored 600 gives 600.
      int tmp=pt.y;
      if (py!=null)
        pt.y=Integer.valueOf(py);
      if (tmp>pt.y)
        pt.y=tmp;

    } catch (NumberFormatException e) {

    }
    return pt;
  }

}
