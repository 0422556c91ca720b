/*
 * Edits one goods or service entry (name, PKWiU, price, quantity, unit, discount, VAT rate, price
 * kind) and can keep it in the towar table for reuse. The Properties field p carries the data in
 * and out: setData fills it before open, createDialogArea builds the widgets and calls loadData to
 * copy p into them, and okPressed rebuilds p from the widgets for getData. Picking a name in the
 * name combo looks that name up in towar, copies the row into p and reloads the fields. SQL errors
 * are caught and dropped, and the dialog stays usable.
 */
package main;

import gui.TextControl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TowarDlg extends TitleAreaDialog
{
	// wlasciwosci
    private Button buttonDodajDoBazy;
    /**
     * Starts empty, so the dialog works even if setData is never called; the fields then keep
     * their built-in defaults.
     */
    Properties p = new Properties();
	private TextControl textRabat;
	private Text textPKWiU;
	private TextControl textIlosc;
	private Combo comboJm;
	private Combo comboVAT;
	private Combo comboRodzajCeny;
	private TextControl textCena;
	Combo comboNazwa;
	DB db;
	
	// metody
	
	// konstruktor
	public TowarDlg(Shell parentShell,DB db)
	{
		super(parentShell);
		this.db=db;
	}
	/**
	 * Call this before open, because the dialog area reads p through loadData while it is being
	 * built. A copy is kept, so a name picked before Anuluj leaves data unchanged.
	 */
	public void setData(Properties data)
	{
		p=(Properties)data.clone();
	}
	public Properties getData()
	{
		return p;
	}
	/**
	 * Needs every widget to exist, so it runs only at the end of createDialogArea and from the
	 * name combo's listener. The name list is cleared before refilling, so repeated calls do not
	 * duplicate names. Only keys present in p are applied, so absent ones keep defaults such as
	 * quantity "1,000" or the first combo item. On read-only combos, setText takes effect only for
	 * text that is one of the items: a stored VAT of "7%" would leave the current choice.
	 */
	final void loadData() // zaladuj dane do pol
	{
		comboNazwa.removeAll();
		// If the query fails, the name list stays empty, but the stored field values below are
		// still loaded.
		try(Statement stm = db.getConnection().createStatement())
        {
			String sql = "select nazwa from towar order by nazwa";
			ResultSet rs = stm.executeQuery(sql);
			while(rs!=null && rs.next())
				comboNazwa.add(rs.getString(1));
			if(rs!=null)
				rs.close();
        }
        catch(SQLException e)
        {
        }
		
		if(p.getProperty("nazwa")!=null)
			comboNazwa.setText(p.getProperty("nazwa"));
		if(p.getProperty("pkwiu")!=null)
			textPKWiU.setText(p.getProperty("pkwiu"));
		if(p.getProperty("cena")!=null)
			textCena.setText(p.getProperty("cena"));
		if(p.getProperty("ilosc")!=null)
			textIlosc.setText(p.getProperty("ilosc"));
		if(p.getProperty("vat")!=null)
			comboVAT.setText(p.getProperty("vat"));
		if(p.getProperty("rabat")!=null)
			textRabat.setText(p.getProperty("rabat"));
		if(p.getProperty("jm")!=null)
			comboJm.setText(p.getProperty("jm"));
		if(p.getProperty("rodzaj_ceny")!=null)
			comboRodzajCeny.setText(p.getProperty("rodzaj_ceny"));
	}
	
	// zapisz dane z pol, opcjonalnie takze do bazy
	protected void okPressed()
	{
		// A new Properties replaces p, so keys set only by setData are dropped and getData returns
		// exactly these eight.
		p = new Properties();
		p.setProperty("nazwa",comboNazwa.getText());
		p.setProperty("pkwiu",textPKWiU.getText());
		p.setProperty("cena",textCena.getText());
		p.setProperty("ilosc",textIlosc.getText());
		p.setProperty("vat",comboVAT.getText());
		p.setProperty("rabat",textRabat.getText());
		p.setProperty("jm",comboJm.getText());
		p.setProperty("rodzaj_ceny",comboRodzajCeny.getText());
		// Deleting by name before inserting leaves one row per saved name: saving "X" twice
		// replaces the first row. Quantity and discount are not written to the table.
		if(buttonDodajDoBazy.getSelection())
		{
			try
            {
				String sql = "delete from towar where nazwa=?";
				PreparedStatement pstm = db.getConnection().prepareStatement(sql);
				pstm.setString(1,p.getProperty("nazwa"));
				try { pstm.execute(); } finally { pstm.close(); }
				
				sql = "insert into towar (nazwa,pkwiu,cena,vat,jm,rodzaj_ceny)" +
				" values(?,?,?,?,?,?)";
				pstm = db.getConnection().prepareStatement(sql);
				pstm.setString(1,p.getProperty("nazwa"));
				pstm.setString(2,p.getProperty("pkwiu"));
				pstm.setString(3,p.getProperty("cena"));
				pstm.setString(4,p.getProperty("vat"));
				pstm.setString(5,p.getProperty("jm"));
				pstm.setString(6,p.getProperty("rodzaj_ceny"));
				try { pstm.execute(); } finally { pstm.close(); }
            }
            catch(SQLException e)
            {
            }
		}
		super.okPressed();
	}
	
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Anuluj", false);
	}
	
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite composite = new Composite(container,SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns=2;
		gridLayout.marginWidth=0;
		gridLayout.marginHeight=10;
		composite.setLayout(gridLayout);
		Label labelNazwa = new Label(composite,SWT.NONE);
		labelNazwa.setText("Nazwa");
		comboNazwa = new Combo(composite,SWT.NONE);
		comboNazwa.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				try
                {
					String sql = "select pkwiu,cena,vat,jm,rodzaj_ceny from towar where nazwa=?";
					PreparedStatement pstm = db.getConnection().prepareStatement(sql);
					pstm.setString(1,comboNazwa.getText());
					ResultSet rs = pstm.executeQuery();
					// Only the first matching row is used; with no match, nothing changes.
					if(rs!=null && rs.next())
					{
						// nazwa goes into p first because loadData clears the combo and then
						// restores its text from p. Quantity and discount are not in the row, so p
						// keeps its earlier values for them, and loadData puts those back into the
						// fields.
						p.setProperty("nazwa",comboNazwa.getText());
						p.setProperty("pkwiu",rs.getString(1));
						p.setProperty("cena",rs.getString(2));
						p.setProperty("vat",rs.getString(3));
						p.setProperty("jm",rs.getString(4));
						p.setProperty("rodzaj_ceny",rs.getString(5));
						loadData();
					}
					if(rs!=null)
						rs.close();
					pstm.close();
                }
                catch(SQLException e1)
                {
                }
			}
		});
		comboNazwa.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Composite compositeParams = new Composite(container,SWT.NONE);
		GridData gridDataParams = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		compositeParams.setLayoutData(gridDataParams);
		GridLayout gridLayoutParams = new GridLayout();
		gridLayoutParams.marginWidth=0;
		gridLayoutParams.marginHeight=0;
		// Seven columns set the row breaks. Price, its field and "zł", quantity and its field, and
		// the unit label and combo fill the first row. Discount, its field and "%", VAT and its
		// combo, and PKWiU and its field fill the second. Price kind takes the third. The 20-pixel
		// indents set apart labels that start a new group within a row.
		gridLayoutParams.numColumns=7;
		compositeParams.setLayout(gridLayoutParams);
		Label labelCena = new Label(compositeParams,SWT.NONE);
		labelCena.setText("Cena");
		textCena = new TextControl(compositeParams, SWT.RIGHT | SWT.BORDER );
		textCena.setType(TextControl.MONEY);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.widthHint=80;
		textCena.setLayoutData(gridData);
		Label labelZl = new Label(compositeParams,SWT.NONE);
		labelZl.setText("zł");
		
		Label labelIlosc = new Label(compositeParams,SWT.NONE);
		GridData gridDataIloscIndent = new GridData();
		gridDataIloscIndent.horizontalIndent = 20;
		labelIlosc.setLayoutData(gridDataIloscIndent);
		labelIlosc.setText("Ilość");
		textIlosc = new TextControl(compositeParams, SWT.RIGHT | SWT.BORDER);
		textIlosc.setType(TextControl.REAL);
		GridData gridDataIlosc = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridDataIlosc.widthHint=80;
		textIlosc.setLayoutData(gridDataIlosc);
		textIlosc.setText("1,000");
		
		Label labelJm = new Label(compositeParams,SWT.NONE);
		GridData gridDataJmIndent = new GridData();
		gridDataJmIndent.horizontalIndent = 20;
		labelJm.setLayoutData(gridDataJmIndent);
		labelJm.setText("Jm");
		// combo box jm
		comboJm = new Combo(compositeParams,SWT.READ_ONLY);
		comboJm.setItems(new String[] {"szt.","str.","m2","kg","l","h"});
		comboJm.select(0);
		
		Label labelRabat = new Label(compositeParams,SWT.NONE);
		labelRabat.setText("Rabat");
		textRabat = new TextControl(compositeParams,SWT.RIGHT|SWT.BORDER);
		textRabat.setType(TextControl.PERCENT);
		textRabat.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		Label labelProcent = new Label(compositeParams,SWT.NONE);
		labelProcent.setText("%");
		
		Label labelVat = new Label(compositeParams,SWT.NONE);
		GridData gridDataVatIndent = new GridData();
		gridDataVatIndent.horizontalIndent = 20;
		labelVat.setLayoutData(gridDataVatIndent);
		labelVat.setText("VAT");
		// combo box vat
		comboVAT = new Combo(compositeParams,SWT.READ_ONLY);
		comboVAT.setItems(new String[] {"23%","8%","5%","0%","zw."});
		comboVAT.select(0);
		
		// PKWiU i rodzaj ceny
		Label labelPkwiu = new Label(compositeParams,SWT.NONE);
		GridData gridDataPkwiuIndent = new GridData();
		gridDataPkwiuIndent.horizontalIndent = 20;
		labelPkwiu.setLayoutData(gridDataPkwiuIndent);
		labelPkwiu.setText("PKWiU");
		textPKWiU = new Text(compositeParams,SWT.BORDER);
		textPKWiU.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		Label labelRodzajCeny = new Label(compositeParams,SWT.NONE);
		labelRodzajCeny.setText("Rodzaj ceny");
		comboRodzajCeny = new Combo(compositeParams,SWT.READ_ONLY);
		comboRodzajCeny.setItems(new String[] {"netto","brutto"});
		comboRodzajCeny.select(0);
		
		Composite compositeButton = new Composite(container,SWT.NONE);
		GridData gridDataButton = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		compositeButton.setLayoutData(gridDataButton);
		gridLayout=new GridLayout();
		compositeButton.setLayout(gridLayout);
		buttonDodajDoBazy = new Button(compositeButton,SWT.CHECK);
		buttonDodajDoBazy.setText("dodaj towar/usługę do bazy");
		setTitle("Towar/Usługa");
		setMessage("Dane towaru/usługi");
		
		// Runs last, after every field exists, so values from setData overwrite the defaults set
		// above.
		loadData();
		
		return area;
	}
	
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("Towar/Usługa");
	}
}
