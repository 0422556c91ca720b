/*
 * Collects a date range and a row count for a report and remembers them between openings. All
 * three values live in the Properties from db.getUstawienia(), under keys prefixed with rstr, so
 * each caller passing a different rstr keeps its own saved set. For example, with rstr "abc" the
 * start date is stored under "abc_oddnia". createDialogArea fills the fields from those keys, and
 * okPressed writes the edited values back.
 */
package main;

import gui.DatePickerCombo;
import gui.TextControl;

import java.util.Properties;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RaportSprzedazDlg extends TitleAreaDialog
{
	// wlasciwosci i klasy
	private TextControl textLiczbaWierszy;
	private DatePickerCombo textDoDnia;
	private DatePickerCombo textOdDnia;
	private DB db;
	/**
	 * This text is shown in the title after "Raport: ". setMsg must be called before open to
	 * replace the default.
	 */
	private String msg;
	private String rstr;
	
	// metody
	public RaportSprzedazDlg(Shell parentShell,DB db,String rstr)
	{
		super(parentShell);
		this.msg="Sprzedaż VAT";
		this.db=db;
		this.rstr = rstr;
	}
	public void setMsg(String msg)
	{
		this.msg=msg;
	}

	protected void okPressed()
	{
		Properties p = db.getUstawienia();
		// The widget texts are read before super.okPressed, which closes the dialog and disposes
		// them.
		p.setProperty(rstr+"_oddnia",textOdDnia.getText());
		p.setProperty(rstr+"_dodnia",textDoDnia.getText());
		p.setProperty(rstr+"_liczbawierszy",textLiczbaWierszy.getText());
		super.okPressed();
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Two columns give a label and a field on each row: from date, to date, row count.
		gridLayout.numColumns = 2;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label labelOdDnia = new Label(container, SWT.NONE);
		labelOdDnia.setText("Od dnia");
		
		Properties p = db.getUstawienia();
		// data od
		textOdDnia = new DatePickerCombo(container,SWT.BORDER|SWT.READ_ONLY);
		textOdDnia.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Only stored values are applied; a missing key leaves the date picker as it was created.
		if(p.getProperty(rstr+"_oddnia") != null)
			textOdDnia.setText(p.getProperty(rstr+"_oddnia"));
		
		Label labelDoDnia = new Label(container,SWT.NONE);
		labelDoDnia.setText("Do dnia");
		
		// data
		textDoDnia = new DatePickerCombo(container,SWT.BORDER|SWT.READ_ONLY);
		textDoDnia.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		if(p.getProperty(rstr+"_dodnia") != null)
			textDoDnia.setText(p.getProperty(rstr+"_dodnia"));
		
		Label labelLiczbaWierszy = new Label(container,SWT.NONE);
		labelLiczbaWierszy.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		labelLiczbaWierszy.setText("Liczba wierszy");
		
		textLiczbaWierszy = new TextControl(container,SWT.BORDER);
		textLiczbaWierszy.setType(TextControl.DIGIT);
		if(p.getProperty(rstr+"_liczbawierszy") != null)
			textLiczbaWierszy.setText(p.getProperty(rstr+"_liczbawierszy"));
		else
			textLiczbaWierszy.setText("15");
		textLiczbaWierszy.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		setTitle("Raport: "+this.msg);
		setMessage("Ustawienia raportu");
		return area;
	}
	
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Anuluj", false);
	}
	
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("Raport: Sprzedaż");
	}

}
