/*
 * Shows the main invoice window: a filterable list of invoices read from an SQLite database
 * through DB, with menus and tool bars for invoices, reports, seller settings, backup and restore.
 * main picks the database file, repeats a login dialog until DB accepts the password, then opens
 * this window with the URL and file name set on its fields. createContents opens the window's own
 * DB connection and builds the filter bar and table. Every filter change calls loadData, which
 * asks getWhere for the conditions, runs the query and refills both the table and the data vector,
 * whose entry i holds the invoice key of row i. Actions that add, edit or delete invoices or
 * restore the database reload the list afterwards.
 */
package main;

import com.swtdesigner.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.CoolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Application window whose db field is the one connection the list, dialogs and actions use; db
 * exists only from createContents on, so anything that reads it must run after the shell contents
 * are built.
 */
public class MainWnd extends ApplicationWindow {
  private Action actionLicencja;
  private Action actionNowaFaktura;
  private Action actionFakturaEdycja;
  private Action actionKasujFaktura;
  private Action actionAbout;
  private Action actionUstawienia;
  private Action actionBackup;
  private Action actionRestore;
  private Action actionRaportSprzedazVAT;
  private Action actionRaportN1, actionRaportN2, actionRaportN3, actionRaportN4;
  private Button buttonNierozliczone;

  /**
   * Invoice keys kept parallel to the table rows: loadData adds one key per row in query order,
   * and handleFakturaEdit, handleGetRowData and the delete action look a key up by row index, so
   * it must always be cleared and refilled together with the table.
   */
  private Vector data = new Vector();
  /**
   * JDBC URL of the database; main sets it after construction and before open, because
   * createContents connects with it.
   */
  private String dbUrl;
  /**
   * Path of the database file, read by the backup and restore actions; both return at once while
   * it is null.
   */
  String dbFileName;
  DB db;

  /**
   * Actions are created before the cool bar and menu bar are requested, because the managers built
   * for those bars take the action fields and would otherwise receive nulls.
   */
  public MainWnd() {
    super(null);
    createActions();
    addCoolBar(SWT.NONE);
    addMenuBar();
    addStatusLine();
  }
  private Action actionDaneSprzedawcy;
  private Action actionWyjscie;
  private Action actionUstawHaslo;
  private Text textNabywca;
  private Combo comboData;

  /**
	 * Create contents of the window
	 */
  protected Control createContents(Composite parent) {
    // A fresh connection for the window; the one main used for the password check is closed before
    // the window is built.
    db = new DB(dbUrl, null, null);
    db.connect();

    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new FillLayout());

    Composite composite = new Composite(container, SWT.NONE);
    composite.setLayout(new GridLayout());

    Composite composite_2 = new Composite(composite, SWT.NONE);
    composite_2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
    GridLayout gridLayout_1 = new GridLayout();
    gridLayout_1.horizontalSpacing = 10;
    gridLayout_1.numColumns = 5;
    composite_2.setLayout(gridLayout_1);

    Label label = new Label(composite_2, SWT.NONE);
    label.setText("Data");
    // One listener shared by the date combo and the checkbox, so a change to either reloads the
    // list.
    final SelectionAdapter loadDataAdapter = new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        loadData();
      }
    };
    // Item order matters: getWhere maps index 0 to no date condition and 1 to 4 to current month,
    // previous month, current year and previous year.
    comboData = new Combo(composite_2, SWT.READ_ONLY);
    comboData.add("wszystkie");
    comboData.add("bieżący miesiąc");
    comboData.add("poprzedni miesiąc");
    comboData.add("bieżący rok");
    comboData.add("poprzedni rok");
    comboData.select(0);
    comboData.addSelectionListener(loadDataAdapter);

    final Label label_1 = new Label(composite_2, SWT.NONE);
    label_1.setText("Nabywca (nazwa/nip)");

    textNabywca = new Text(composite_2, SWT.BORDER);
    // Reloads on every keystroke, so the buyer filter applies while the user types.
    textNabywca.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        loadData();
      }
    });
    GridData gridData = new GridData();
    gridData.widthHint = 150;
    textNabywca.setLayoutData(gridData);

    buttonNierozliczone = new Button(composite_2, SWT.CHECK);
    buttonNierozliczone.addSelectionListener(loadDataAdapter);
    buttonNierozliczone.setText("tylko nierozliczone");

    Composite composite_3 = new Composite(composite, SWT.NONE);
    composite_3.setLayoutData(new GridData(GridData.FILL_BOTH));
    GridLayout gridLayout = new GridLayout();
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    composite_3.setLayout(gridLayout);

    table = new Table(composite_3, SWT.FULL_SELECTION | SWT.BORDER);
    table.addMouseListener(new MouseAdapter() {
      public void mouseDoubleClick(MouseEvent e) {
        // A double-click on empty space below the rows finds no item, so the editor opens only
        // when a row was hit.
        TableItem item = table.getItem(new Point(e.x, e.y));
        if (item != null)
          handleFakturaEdit();
      }
    });
    table.setLayoutData(new GridData(GridData.FILL_BOTH));
    table.setLinesVisible(true);
    table.setHeaderVisible(true);

    TableColumn tableColumn = new TableColumn(table, SWT.NONE);
    tableColumn.setWidth(120);
    tableColumn.setText("Numer");

    TableColumn tableColumn_1 = new TableColumn(table, SWT.NONE);
    tableColumn_1.setWidth(100);
    tableColumn_1.setText("Data");

    TableColumn tableColumn_2 = new TableColumn(table, SWT.RIGHT);
    tableColumn_2.setWidth(100);
    tableColumn_2.setText("Wartość");

    TableColumn tableColumn_3 = new TableColumn(table, SWT.NONE);
    tableColumn_3.setWidth(500);
    tableColumn_3.setText("Nabywca");
    // Widths saved by close under the same key replace the defaults set above, which is why this
    // runs after all four columns exist.
    db.setTableColumnWidth(table, "mainwnd");

    loadData();

    getStatusLineManager().setMessage("Pomoc dla programu: tel. (00) 000 00 00, email: biuro@firma.example");
    table.setFocus();

    // Sets the enabled state of the four notary reports from the settings now available through
    // db.
    ustawMenu();

    return container;
  }

  /**
	 * Edycja zaznaczonej faktury.
	 */
  protected void handleFakturaEdit() {
    // With no selection getSelectionIndex would be -1 and the lookup in data would fail, so the
    // method returns early.
    if (table.getSelectionCount() < 1)
      return;

    FakturaDlg dlg = new FakturaDlg(getShell(), db);
    // The selected row index picks the invoice key from data, which loadData filled in row order.
    dlg.setFaktura((String) data.elementAt(table.getSelectionIndex()));
    // Only on OK is the list reloaded.
    if (dlg.open() == Window.OK) {
      loadData();
    }
  }
  /**
	 * @return String warunek where bez slowa kluczowego.
	 */
  private String getWhere() {
    // Conditions are joined with " and " only when something came before, so any subset of the
    // three filters gives valid SQL; an empty result means no filter, and loadData then adds no
    // where keyword.
    String where = "";

    if (buttonNierozliczone.getSelection()) {
      where += "rozliczona=0";
    }

    try {
      // Each date case builds a half-open range [lower, upper). Both bounds are day 1 of a month
      // or year, formatted yyyy-MM-dd like the stored dates, with the same formatter that gives
      // db.getCurrentTime().
      if (comboData.getSelectionIndex() > 0) {
        if (where.length() > 0)
          where += " and ";
        DateFormat format = db.formatter;
        String now = db.getCurrentTime();
        Calendar cal = Calendar.getInstance();
        String d1, d2; // data
        // For a current day in month M of year Y: case 1 gives [first of M, first of M+1), case 2
        // [first of M-1, first of M), case 3 [first of January Y, first of January Y+1) and case 4
        // [first of January Y-1, first of January Y). Calendar.add carries across year ends, so
        // case 1 in December ends on the first of January of the next year and case 2 in January
        // starts on the first of December of the previous year.
        switch (comboData.getSelectionIndex()) {
          case 1:
            cal.setTime(format.parse(now));
            cal.set(Calendar.DAY_OF_MONTH, 1); // Pierwszy
            d1 = format.format(cal.getTime());
            cal.add(Calendar.MONTH, 1); // Nastepny
            d2 = format.format(cal.getTime());
            where += "datawystawienia>='" + d1 + "' and datawystawienia<'" + d2 + "'";
            break;
          case 2:
            cal.setTime(format.parse(now));
            cal.set(Calendar.DAY_OF_MONTH, 1); // Pierwszy
            d1 = format.format(cal.getTime());
            // After this step d2 holds the earlier bound, which is why this case writes d2 before
            // d1 in the condition.
            cal.add(Calendar.MONTH, -1); // poprzedni
            d2 = format.format(cal.getTime());
            where += "datawystawienia>='" + d2 + "' and datawystawienia<'" + d1 + "'";
            break;
          case 3:
            cal.setTime(format.parse(now));
            cal.set(Calendar.DAY_OF_MONTH, 1); // Pierwszy
            // The day is set to 1 before the month changes, so moving to January never meets a
            // month with too few days.
            cal.set(Calendar.MONTH, Calendar.JANUARY); // Rok. Fuj. Styczen.
            d1 = format.format(cal.getTime());
            cal.add(Calendar.YEAR, 1); // Rok nastepny
            d2 = format.format(cal.getTime());
            where += "datawystawienia>='" + d1 + "' and datawystawienia<'" + d2 + "'";
            break;
          case 4:
            cal.setTime(format.parse(now));
            cal.set(Calendar.DAY_OF_MONTH, 1); // Pierwszy
            // Same ordering as in case 3; then one year back gives the lower bound d2.
            cal.set(Calendar.MONTH, Calendar.JANUARY); // Rok. Fuj. Styczen.
            d1 = format.format(cal.getTime());
            cal.add(Calendar.YEAR, -1); // Rok poprzedni
            d2 = format.format(cal.getTime());
            where += "datawystawienia>='" + d2 + "' and datawystawienia<'" + d1 + "'";
            break;
        }
      }

      // Only this filter adds placeholders, exactly two, which loadData binds as parameters 1 and
      // 2; the typed text itself never enters the SQL string.
      if (textNabywca.getText() != null && textNabywca.getText().length() > 0) {
        if (where.length() > 0)
          where += " and ";
        where += "(nabywca_nazwa like ? or nabywca_nip like ?)";
      }

    } catch (ParseException e) {
      e.printStackTrace();
    }

    return where;
  }

  /**
	 * Ladowanie listy faktur.
	 */
  final void loadData() {
    // Redraw is off and a wait cursor shows while the table is emptied and refilled; the finally
    // block undoes both and disposes the cursor even when the query fails.
    table.setRedraw(false);
    final Cursor waitCursor = new Cursor(getShell().getDisplay(), SWT.CURSOR_WAIT);
    getShell().setCursor(waitCursor);
    // Table and key list are cleared together so that row i and data element i keep matching.
    table.removeAll();
    data.removeAllElements();

    String where = getWhere();
    if (where.length() > 0)
      where = "where " + where;

    // Newest invoices first; the seventh column, the invoice key, is not shown but stored in data.
    String sql = "select numer,datawystawienia,do_zaplaty,nabywca_nazwa,rozliczona,nabywca_miasto,faktura from faktura "
        + where + " order by datawystawienia desc";
    try {
      PreparedStatement pstm = db.getConnection().prepareStatement(sql);
      // Same test as in getWhere, so parameters are bound exactly when the two placeholders exist;
      // the percent signs on both sides match the text anywhere in the buyer name or tax number.
      if (textNabywca.getText() != null && textNabywca.getText().length() > 0) {
        pstm.setString(1, "%" + textNabywca.getText() + "%");
        pstm.setString(2, "%" + textNabywca.getText() + "%");
      }

      ResultSet rs = pstm.executeQuery();
      while (rs != null && rs.next()) {
        TableItem item = new TableItem(table, SWT.NONE);
        item.setText(0, rs.getString(1));
        item.setText(1, rs.getString(2));
        // Amounts show two decimals rounded half up with a comma separator: 1234.5 becomes 1234,50
        // and 2.345 becomes 2,35; a null or empty value shows 0,00.
        String r = "0,00";
        String sd = rs.getString(3);
        if (sd != null && sd.length() > 0) {
          BigDecimal d = new BigDecimal(sd);
          r = d.setScale(2, BigDecimal.ROUND_HALF_UP).toString().replace('.', ',');
        }

        item.setText(2, r);
        // The buyer column joins name and city with a comma, from columns 4 and 6 of the select
        // list.
        item.setText(3, rs.getString(4) + ", " + rs.getString(6));
        // Rows with rozliczona equal to 0, the same rows the checkbox filter keeps, are drawn in
        // bold.
        if (rs.getInt(5) == 0)
          item.setFont(ResourceManager.getBoldFont(item.getFont()));
        data.addElement(rs.getString(7));
      }
      if (rs != null)
        rs.close();
      pstm.close();
    } catch (SQLException e) {
      // A query error is only printed; the table keeps the rows added before the failure.
      System.err.println("loadData(): " + e);
    } finally {
      table.setRedraw(true);
      getShell().setCursor(null);
      waitCursor.dispose();
    }
  }
  /**
	 * Ladowanie danych wiersza.
	 */
  protected void handleGetRowData(TableItem item) {
    try {
      // Re-reads a single row by its invoice key with the same columns and formatting as loadData,
      // so the refreshed row looks like a freshly loaded one.
      String sql = "select numer,datawystawienia,do_zaplaty,nabywca_nazwa,rozliczona,nabywca_miasto from faktura where faktura=?";
      PreparedStatement pstm = db.getConnection().prepareStatement(sql);
      // table.indexOf(item) gives the row position, which indexes data as loadData filled it.
      pstm.setString(1, (String) data.elementAt(table.indexOf(item)));

      ResultSet rs = pstm.executeQuery();
      while (rs != null && rs.next()) {
        item.setText(0, rs.getString(1));
        item.setText(1, rs.getString(2));
        String r = "0,00";
        String sd = rs.getString(3);
        if (sd != null && sd.length() > 0) {
          BigDecimal d = new BigDecimal(sd);
          r = d.setScale(2, BigDecimal.ROUND_HALF_UP).toString().replace('.', ',');
        }
        item.setText(2, r);
        item.setText(3, rs.getString(4) + ", " + rs.getString(6));
        if (rs.getInt(5) == 0)
          item.setFont(ResourceManager.getBoldFont(item.getFont()));
      }
      if (rs != null)
        rs.close();
      pstm.close();
    } catch (SQLException e) {
      System.err.println("loadData(): " + e);
    }
  }

  /**
	 * Create the actions
	 */
  private void createActions() {
    // Create the actions
    {
      actionWyjscie = new Action() {
        public void run() {
          // Goes through close, so the window size and column widths are saved on exit too.
          MainWnd.this.close();
        }
      };
      actionWyjscie.setToolTipText("Wyjście z programu");
      actionWyjscie.setText("Wyjście");
    }
    {
      actionUstawHaslo = new Action() {
        public void run() {
          // The password dialog gets the window's connection to store the new password.
          HasloDlg dlg = new HasloDlg(getShell(), db);
          dlg.open();
        }
      };
      actionUstawHaslo.setText("Ustaw hasło");
    }
    {
      String tr = "Twórz raport: ";
      String msg = "Sprzedaż VAT";
      actionRaportSprzedazVAT = new Action() {
        public void run() {
          // The first dialog, opened with the tag rs, must be confirmed before the report dialog
          // opens; cancelling stops here. Report number 1 is the VAT sales report.
          RaportSprzedazDlg dlgu = new RaportSprzedazDlg(MainWnd.this.getShell(), db, "rs");
          if (dlgu.open() == Window.CANCEL)
            return;

          RaportDlg dlg = new RaportDlg(getShell(), db);
          dlg.setRaport(1);
          dlg.open();
        }
      };
      actionRaportSprzedazVAT.setText("Sprzedaż VAT");
      actionRaportSprzedazVAT.setToolTipText(tr + msg);
    }
    {
      String msg1 = "Opłata Skarbowa";
      // The four notary reports follow the same two-dialog pattern, passing their title to both
      // dialogs and the report numbers 2 to 5; ustawMenu decides whether they are enabled.
      actionRaportN1 = new Action() {
        public void run() {
          RaportSprzedazDlg dlgu = new RaportSprzedazDlg(getShell(), db, "rs");
          dlgu.setMsg(msg1);
          if (dlgu.open() == Window.CANCEL)
            return;
          RaportDlg dlg = new RaportDlg(getShell(), db);
          dlg.setMsg(msg1);
          dlg.setRaport(2);
          dlg.open();
        }
      };
      actionRaportN1.setText("Opłata Skarbowa");
      actionRaportN1.setToolTipText("Twórz raport: " + msg1);
    }
    {
      String msg2 = "Podatek od darowizny";
      actionRaportN2 = new Action() {
        public void run() {
          RaportSprzedazDlg dlgu = new RaportSprzedazDlg(getShell(), db, "rs");
          dlgu.setMsg(msg2);
          if (dlgu.open() == Window.CANCEL)
            return;
          RaportDlg dlg = new RaportDlg(getShell(), db);
          dlg.setMsg(msg2);
          dlg.setRaport(3);
          dlg.open();
        }
      };
      actionRaportN2.setText("Podatek od darowizny");
      actionRaportN2.setToolTipText("Twórz raport: " + msg2);
    }
    {
      String msg3 = "PCC";
      actionRaportN3 = new Action() {
        public void run() {
          RaportSprzedazDlg dlgu = new RaportSprzedazDlg(getShell(), db, "rs");
          dlgu.setMsg(msg3);
          if (dlgu.open() == Window.CANCEL)
            return;
          RaportDlg dlg = new RaportDlg(getShell(), db);
          dlg.setMsg(msg3);
          dlg.setRaport(4);
          dlg.open();
        }
      };
      actionRaportN3.setText("PCC");
      actionRaportN3.setToolTipText("Twórz raport: " + msg3);
    }
    {
      String msg4 = "Opłata Sądowa";
      actionRaportN4 = new Action() {
        public void run() {
          RaportSprzedazDlg dlgu = new RaportSprzedazDlg(getShell(), db, "rs");
          dlgu.setMsg(msg4);
          if (dlgu.open() == Window.CANCEL)
            return;
          RaportDlg dlg = new RaportDlg(getShell(), db);
          dlg.setMsg(msg4);
          dlg.setRaport(5);
          dlg.open();
        }
      };
      actionRaportN4.setText("Opłata Sądowa");
      actionRaportN4.setToolTipText("Twórz raport: " + msg4);
    }
    {
      actionBackup = new Action() {
        public void run() {
          // dbFileName is set by main; without it there is no file to copy.
          if (dbFileName == null)
            return;

          FileDialog d = new FileDialog(getShell(), SWT.SAVE);
          d.setFileName("fakturax.kopia");
          d.setText("Wybierz plik do zapisu");
          String outputFile = d.open();
          if (outputFile == null)
            return;

          // The connection is closed before the file is read, so the copy is taken while the
          // window holds no open connection on it.
          db.close();
          String inputFile = dbFileName;

          // Kursor Zajety
          final Cursor waitCursor = new Cursor(getShell().getDisplay(), SWT.CURSOR_WAIT);
          getShell().setCursor(waitCursor);
          // Copies byte by byte; try-with-resources closes both streams on success or failure, and
          // any exception ends in an error dialog.
          try (FileInputStream in = new FileInputStream(inputFile);
              FileOutputStream out = new FileOutputStream(outputFile)) {
            int c;
            while ((c = in.read()) != -1) {
              out.write(c);
            }
          } catch (Exception e) {
            MessageDialog.openError(getShell(), "Błąd", "Nie udało się utworzyć kopii zapasowej:\n" + e.getMessage());
          } finally {
            // Restoring the normal cursor and disposing the wait cursor happen in finally, so they
            // run even after an error dialog.
            getShell().setCursor(null);
            waitCursor.dispose();
          }
        }
      };
      actionBackup.setToolTipText("Twórz kopię zapasową bazy danych");
      actionBackup.setText("Kopia zapasowa");
      actionBackup.setImageDescriptor(ResourceManager.getImageDescriptor(MainWnd.class, "img/Export16.gif"));
    }

    {
      actionRestore = new Action() {
        public void run() {
          if (dbFileName == null)
            return;

          FileDialog d = new FileDialog(getShell(), SWT.OPEN);
          d.setFileName("fakturax.kopia");
          d.setText("Wybierz plik z kopią bazy danych");
          String inputFile = d.open();
          if (inputFile == null)
            return;

          // The confirmation comes after a file is chosen and before anything is closed, so
          // refusing leaves the connection and the database untouched.
          if (!MessageDialog.openQuestion(getShell(), "UWAGA !", "Baza danych zostanie usunięta.\nDane zostaną wgrane z kopii zapasowej.\nCzy chcesz kontynuować?"))
            return;

          db.close();
          String outputFile = dbFileName;

          // Kursor Zajety
          final Cursor waitCursor = new Cursor(getShell().getDisplay(), SWT.CURSOR_WAIT);
          getShell().setCursor(waitCursor);
          // The copy goes to a file beside the database and replaces it only once complete, so a
          // copy that fails leaves the database as it was.
          File tmp = new File(outputFile + ".tmp");
          try (FileInputStream in = new FileInputStream(inputFile);
              FileOutputStream out = new FileOutputStream(tmp)) {
            int c;
            while ((c = in.read()) != -1) {
              out.write(c);
            }
            // Both streams are closed before the move so the temporary file is fully written when
            // it replaces the database; the second close by try-with-resources has no further
            // effect.
            in.close();
            out.close();
            Files.move(tmp.toPath(), new File(outputFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
          } catch (Exception e) {
            tmp.delete();
            MessageDialog.openError(getShell(), "Błąd", "Nie udało się odtworzyć bazy danych:\n" + e.getMessage());
          } finally {
            getShell().setCursor(null);
            waitCursor.dispose();
          }
          // The list is reloaded whether the restore succeeded or not.
          loadData();
        }
      };
      actionRestore.setToolTipText("Odtwórz bazę danych z kopii zapasowej");
      actionRestore.setText("Odtwórz z kopii");
      actionRestore.setImageDescriptor(ResourceManager.getImageDescriptor(MainWnd.class, "img/Import16.gif"));
    }

    {
      actionDaneSprzedawcy = new Action() {
        public void run() {
          handleDaneSprzedawcy();
        }
      };
      actionDaneSprzedawcy.setToolTipText("Ustaw dane sprzedawcy");
      actionDaneSprzedawcy.setText("Dane sprzedawcy");
      actionDaneSprzedawcy.setImageDescriptor(ResourceManager.getImageDescriptor(MainWnd.class, "img/Home16.gif"));
    }
    {
      actionUstawienia = new Action() {
        public void run() {
          UstawieniaDlg dlg = new UstawieniaDlg(getShell());
          // Settings travel to the dialog as a Properties object and are written back only when
          // the dialog ends with OK.
          dlg.setData(db.getUstawienia());
          if (dlg.open() == Window.OK) {
            db.setUstawienia(dlg.getData());
          }
        }
      };
      actionUstawienia.setToolTipText("Ustawienia programu");
      actionUstawienia.setText("Ustawienia");
      actionUstawienia.setImageDescriptor(ResourceManager.getImageDescriptor(MainWnd.class, "img/Preferences16.gif"));
    }
    {
      actionAbout = new Action() {
        public void run() {
          MessageDialog.openInformation(getShell(), "FakturaX", "Copyright (C) 2004 Przykładowa Firma Sp. z o.o.\n\nAutor: Jan Kowalski");
        }
      };
      actionAbout.setToolTipText("Informacje o programie");
      actionAbout.setText("O programie...");
      actionAbout.setImageDescriptor(ResourceManager.getImageDescriptor(MainWnd.class, "img/About16.gif"));
    }
    {
      actionFakturaEdycja = new Action() {
        public void run() {
          handleFakturaEdit();
        }
      };
      actionFakturaEdycja.setToolTipText("Edytuj zaznaczoną fakturę");
      actionFakturaEdycja.setText("Edytuj");
      actionFakturaEdycja.setImageDescriptor(ResourceManager.getImageDescriptor(MainWnd.class, "img/Edit16.gif"));
    }
    {
      actionNowaFaktura = new Action() {
        public void run() {
          // A new invoice needs seller data: while DB reports none, the seller dialog is shown
          // again and cancelling abandons the new invoice; after each save ustawMenu re-reads the
          // notary setting.
          while (!db.isSprzedawca()) {
            FirmaDlg dlg = new FirmaDlg(getShell());
            dlg.setData(db.getUstawienia());
            if (dlg.open() != Window.OK) {
              return;
            }
            db.setUstawienia(dlg.getData());
            ustawMenu();
          }
          // The invoice dialog opens only while the demo limit is not reached, and a saved invoice
          // reloads the list.
          if (!db.isDemoExpired()) {
            FakturaDlg dlg = new FakturaDlg(getShell(), db);
            if (dlg.open() == Window.OK)
              loadData();
          } else {
            MessageDialog.openInformation(getShell(), "Licencja", "W wersji demo programu można dodać tylko 10 faktur.");
          }
        }
      };
      actionNowaFaktura.setToolTipText("Nowa faktura");
      actionNowaFaktura.setImageDescriptor(ResourceManager.getImageDescriptor(MainWnd.class, "img/Add16.gif"));
      actionNowaFaktura.setText("Nowa");
    }
    {
      actionKasujFaktura = new Action() {
        public void run() {
          // The demo check comes first, so in an expired demo nothing is deleted even with a row
          // selected; otherwise both a selection and a confirmation are needed.
          if (db.isDemoExpired()) {
            MessageDialog.openInformation(getShell(), "Licencja", "W wersji demo nie można kasować faktur.");
          } else if (table.getSelectionCount() > 0
              && MessageDialog.openQuestion(getShell(), "UWAGA !", "Zaznaczona faktura zostanie usunięta.\nCzy chcesz kontynuować?")) {
            // Items first, then the invoice, by the key data holds for the selected row.
            String faktura = (String) data.elementAt(table.getSelectionIndex());
            try {
              for (String sql : new String[] {"delete from fakturatowar where faktura=?", "delete from faktura where faktura=?"}) {
                PreparedStatement pstm = db.getConnection().prepareStatement(sql);
                pstm.setString(1, faktura);
                pstm.execute();
                pstm.close();
              }
            } catch (SQLException e) {
              // A failed delete is only printed; the list is reloaded either way and shows what
              // remains in the database.
              System.err.println("Kasuj: " + e);
            }
            loadData();
          }
        }
      };
      actionKasujFaktura.setToolTipText("Kasuj zaznaczoną fakturę");
      actionKasujFaktura.setImageDescriptor(ResourceManager.getImageDescriptor(MainWnd.class, "img/Delete16.gif"));
      actionKasujFaktura.setText("Kasuj");
    }
    {
      actionLicencja = new Action() {
        public void run() {
          // An activation code typed in the dialog is stored as the kprogram setting; whether it
          // unlocks anything is decided by DB, not here.
          if (db.isDemo()) {
            InputDialog dlg = new InputDialog(getShell(), "Licencja", "Program niezarejestrowany. Wersja DEMO.\n\nWpisz kod aktywacyjny:", null, null);
            if (dlg.open() == Window.OK) {
              String v = dlg.getValue();
              if (v != null) {
                // Aktywacja
                Properties p = db.getUstawienia();
                p.setProperty("kprogram", v);
                db.setUstawienia(p);
              }
            }
          } else {
            MessageDialog.openInformation(getShell(), "Licencja", "Program zarejestrowany.");
          }
        }
      };
      actionLicencja.setText("Licencja");
    }
  }
  /**
   * Enables the four notary reports when DB reports a notary and disables them otherwise; it runs
   * once the contents are built and again after each save of seller data.
   */
  protected void ustawMenu() {
    if (db.isNotariusz()) {
      actionRaportN1.setEnabled(true);
      actionRaportN2.setEnabled(true);
      actionRaportN3.setEnabled(true);
      actionRaportN4.setEnabled(true);
    } else {
      actionRaportN1.setEnabled(false);
      actionRaportN2.setEnabled(false);
      actionRaportN3.setEnabled(false);
      actionRaportN4.setEnabled(false);
    }
  }

  /**
	 * Edycja danych firmy.
	 */
  protected void handleDaneSprzedawcy() {
    // Same seller dialog as in the new-invoice check; saving also refreshes which reports are
    // enabled.
    FirmaDlg dlg = new FirmaDlg(getShell());
    dlg.setData(db.getUstawienia());
    if (dlg.open() == Window.OK) {
      db.setUstawienia(dlg.getData());
      ustawMenu();
    }
  }

  /**
	 * Create menu manager.
	 * @return the menu manager
	 */
  protected MenuManager createMenuManager() {
    // Menus in the order Firma, Faktura, Raport, Baza, Pomoc; they reuse the action objects also
    // placed on the tool bars, so enabling or disabling an action affects both places.
    MenuManager result = new MenuManager("menu");
    {
      MenuManager menuFirma = new MenuManager("Firma");
      result.add(menuFirma);
      menuFirma.add(actionDaneSprzedawcy);
      menuFirma.add(actionUstawienia);
      menuFirma.add(actionUstawHaslo);
      menuFirma.add(new Separator());
      menuFirma.add(actionWyjscie);
    }
    {
      MenuManager menuFaktura = new MenuManager("Faktura");
      result.add(menuFaktura);
      menuFaktura.add(actionNowaFaktura);
      menuFaktura.add(actionFakturaEdycja);
      menuFaktura.add(actionKasujFaktura);
    }

    {
      MenuManager menuRaport = new MenuManager("Raport");
      result.add(menuRaport);
      menuRaport.add(actionRaportSprzedazVAT);
      menuRaport.add(actionRaportN1);
      menuRaport.add(actionRaportN2);
      menuRaport.add(actionRaportN3);
      menuRaport.add(actionRaportN4);
    }
    {
      MenuManager menuBaza = new MenuManager("Baza");
      result.add(menuBaza);
      menuBaza.add(actionBackup);
      menuBaza.add(actionRestore);
    }
    {
      MenuManager menuPomoc = new MenuManager("Pomoc");
      result.add(menuPomoc);
      menuPomoc.add(actionAbout);
      menuPomoc.add(actionLicencja);
    }
    return result;
  }

  /**
   * Invoice list; its rows line up one to one with data.
   */
  Table table;

  /**
	 * Create the cool bar manager
	 * @return the cool bar manager
	 */
  protected CoolBarManager createCoolBarManager(int style) {
    // Built flat whatever style is passed in; four tool bars are added in order: new and edit
    // invoice, seller and settings, backup and restore, about.
    CoolBarManager coolBarManager = new CoolBarManager(SWT.FLAT);
    {
      final ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT);
      toolBarManager.add(actionNowaFaktura);
      toolBarManager.add(actionFakturaEdycja);
      {
        final ToolBarManager toolBarManager5 = new ToolBarManager(SWT.FLAT);
        toolBarManager5.add(actionDaneSprzedawcy);
        toolBarManager5.add(actionUstawienia);
        {
          final ToolBarManager toolBarManager6 = new ToolBarManager(SWT.FLAT);
          toolBarManager6.add(actionBackup);
          toolBarManager6.add(actionRestore);

          {
            final ToolBarManager toolBarManager7 = new ToolBarManager(SWT.FLAT);
            toolBarManager7.add(actionAbout);
            coolBarManager.add(toolBarManager);
            coolBarManager.add(toolBarManager5);
            coolBarManager.add(toolBarManager6);

            coolBarManager.add(toolBarManager7);
          }
        }
      }
    }
    return coolBarManager;
  }

  /**
	 * Create the status line manager
	 * @return the status line manager
	 */
  protected StatusLineManager createStatusLineManager() {
    StatusLineManager statusLineManager = new StatusLineManager();
    return statusLineManager;
  }

  /**
	 * Launch the application
	 * @param args
	 */
  public static void main(String args[]) {
    Display display = new Display();

    // Without an argument the database is fakturax.db inside a .fakturax folder under the user's
    // home, and that folder is created first; an argument is taken as the full path of the
    // database file.
    String fn = System.getProperty("user.home") + System.getProperty("file.separator") + ".fakturax";
    if (args.length > 0) {
      fn = args[0];
    } else {
      try {
        File dir = new File(fn);
        // mkdir returns false instead of failing when the folder already exists, so later starts
        // pass through here without effect.
        dir.mkdir();
      } catch (Exception e) {
      }
      fn += System.getProperty("file.separator") + "fakturax.db";
    }

    String dbUrl = "jdbc:sqlite:" + fn;
    // A short-lived connection used only for the password check; it is closed before the window
    // opens its own.
    DB db = new DB(dbUrl, null, null);
    db.connect();

    // Okno logowania na tle
    String h = "";
    // The first check uses an empty password, so a database that accepts it opens with no login
    // dialog; otherwise the dialog repeats until DB accepts the entered password.
    while (!db.validPassword(h)) {
      LoginDlg dlg = new LoginDlg(null);
      dlg.create();
      Rectangle splashRect = dlg.getShell().getBounds();
      Rectangle displayRect = display.getBounds();
      // Centres the dialog: a 1920 pixel wide display and a 400 pixel wide dialog give x = (1920 -
      // 400) / 2 = 760.
      int x = (displayRect.width - splashRect.width) / 2;
      int y = (displayRect.height - splashRect.height) / 2;
      dlg.getShell().setLocation(x, y);
      // Cancel disposes the display and ends the program without opening the main window.
      if (dlg.open() == Window.CANCEL) {
        display.dispose();
        return;
      }
      h = dlg.getHaslo();
    }
    db.close();

    MainWnd window = new MainWnd();
    window.dbUrl = dbUrl;
    window.dbFileName = fn;
    // Blocking open runs the event loop until the window closes, after which the display is
    // disposed.
    window.setBlockOnOpen(true);
    window.open();

    display.dispose();
  }

  /**
	 * Configure the shell
	 * @param newShell
	 */
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("FakturaX");
    newShell.setImage(ResourceManager.getImage(MainWnd.class, "img/014.gif"));
  }

  public boolean close() {
    // Stores the shell size as mainwnd_w and mainwnd_h and the column widths under mainwnd before
    // the shell is disposed, while size and table can still be read; getInitialSize and
    // createContents read them back on the next start.
    Properties p = db.getUstawienia();
    Point pt = getShell().getSize();
    p.setProperty("mainwnd_w", "" + pt.x);
    p.setProperty("mainwnd_h", "" + pt.y);
    db.setUstawienia(p);
    db.saveTableColumnWidth(table, "mainwnd");
    return super.close();
  }

  /**
	 * Return the initial size of the window.
	 */
  protected Point getInitialSize() {
    // JFace builds the contents before asking for the size, so db is already connected here. The
    // default is 620 by 450; each stored value replaces its default, but parsing stops at the
    // first value that is not a whole number: a good width with a bad height keeps the width and a
    // height of 450, while a bad width leaves both defaults.
    Properties p = db.getUstawienia();
    String px = p.getProperty("mainwnd_w");
    String py = p.getProperty("mainwnd_h");
    Point pt = new Point(620, 450);
    try {
      if (px != null)
        pt.x = Integer.valueOf(px).intValue();
      if (py != null)
        pt.y = Integer.valueOf(py).intValue();
    } catch (NumberFormatException e) {

    }
    return pt;
  }
}
