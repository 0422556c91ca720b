/*
 * Edits program settings: the rejestr and rokmiesiac parts shown after the invoice counter,
 * whether the invoice number may be changed during editing, the issuer's name, and whether
 * recipient details are printed. setData hands in a Properties object, loadData copies it into the
 * widgets once they exist, and okPressed writes them back into that same object, which getData
 * returns. Cancel leaves it untouched.
 */
package main;

import java.util.Properties;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UstawieniaDlg extends TitleAreaDialog
{
	// wlasciwosci
	private Button buttonNumer;
	private Button buttonAdresat;
	private Combo comboRokMiesiac;
	private Combo comboRejestr;
	private Text textNumer;
	private Text textWystawil;
	private Properties p = new Properties();
	
	// metody
	public void setData(Properties data)
	{
		// The given object is kept, not copied, so OK changes the caller's Properties in place. A
		// null argument keeps the empty default.
		if(data != null) p=data;
	}
	public Properties getData()
	{
		return p;
	}
	
	public UstawieniaDlg(Shell parentShell)
	{
		super(parentShell);
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Six columns match the counter row: label, number, " / ", register, " / ", format. Each
		// later row puts a label or an empty filler label in the first column and spans the other
		// five.
		gridLayout.numColumns = 6;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		// rejestr / numer faktury / rok/miesiac
		Label labelLicznik = new Label(container,SWT.NONE);
		labelLicznik.setText("Licznik faktur");
		textNumer = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		// This field is read-only and holds only a placeholder; nothing reads it back.
		textNumer.setText("(numer faktury)");
		Label labelSeparator1=new Label(container,SWT.NONE);
		labelSeparator1.setText(" / ");
		comboRejestr = new Combo(container,SWT.NONE);
		GridData gridDataRejestr = new GridData();
		gridDataRejestr.widthHint=100;
		comboRejestr.setLayoutData(gridDataRejestr);
		Label labelSeparator2=new Label(container,SWT.NONE);
		labelSeparator2.setText(" / ");
		comboRokMiesiac = new Combo(container,SWT.READ_ONLY);
		comboRokMiesiac.setItems(new String[]{"(rok)","(miesiąc)/(rok)"});
		comboRokMiesiac.select(0);

		new Label(container,SWT.NONE);
		buttonNumer = new Button(container,SWT.CHECK);
		buttonNumer.setText("można zmienić numer faktury podczas edycji");
		GridData gdNumer = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gdNumer.horizontalSpan=5;
		buttonNumer.setLayoutData(gdNumer);

		Label labelWystawil=new Label(container,SWT.NONE);
		labelWystawil.setText("Wystawił(a)");
		textWystawil = new Text(container,SWT.BORDER);
		GridData gdWystawil = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gdWystawil.horizontalSpan=5;
		textWystawil.setLayoutData(gdWystawil);
		
		new Label(container,SWT.NONE);
		buttonAdresat=new Button(container,SWT.CHECK);
		buttonAdresat.setText("drukuj dane adresata na fakturze");
		GridData gdAdresat = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gdAdresat.horizontalSpan=5;
		buttonAdresat.setLayoutData(gdAdresat);				
		
		loadData();

		setTitle("Ustawienia");
		setMessage("Ustawienia programu");
		return area;
	}

	private void loadData()
	{
		comboRejestr.setText((p.getProperty("rejestr")!=null)?p.getProperty("rejestr"):"");
		// comboRokMiesiac is read-only, so setText with a value that is not one of its two items
		// leaves the earlier select(0) choice "(rok)". This includes the "" used for a missing
		// key.
		comboRokMiesiac.setText((p.getProperty("rokmiesiac")!=null)?p.getProperty("rokmiesiac"):"");
		// Flags are stored as "1" and "0". Only "1" ticks a box, so a missing or other value
		// leaves it clear.
		buttonNumer.setSelection(p.getProperty("zmiana_numeru")!=null && p.getProperty("zmiana_numeru").equals("1"));
		textWystawil.setText((p.getProperty("wystawil")!=null)?p.getProperty("wystawil"):"");
		buttonAdresat.setSelection(p.getProperty("adresat_drukuj")!=null && p.getProperty("adresat_drukuj").equals("1"));
	}
	
	protected void okPressed()
	{
		p.setProperty("rejestr",comboRejestr.getText());
		p.setProperty("rokmiesiac",comboRokMiesiac.getText());
		p.setProperty("zmiana_numeru",buttonNumer.getSelection()?"1":"0");
		p.setProperty("wystawil",textWystawil.getText());
		p.setProperty("adresat_drukuj",buttonAdresat.getSelection()?"1":"0");
		super.okPressed();
	}

	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Anuluj", false);
	}

	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("Ustawienia");
	}
}
