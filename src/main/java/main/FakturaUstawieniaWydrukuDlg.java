package main;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class FakturaUstawieniaWydrukuDlg extends Dialog
{
	public FakturaUstawieniaWydrukuDlg(Shell parentShell)
	{
		super(parentShell);
	}

	public int opcja = 0;

	protected void okPressed()
	{
		if (bO2.getSelection()) opcja = 1;
		if (bO3.getSelection()) opcja = 2;
		if (bO4.getSelection()) opcja = 3;
		super.okPressed();
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite)super.createDialogArea(parent);
		bO1 = new Button(area,SWT.RADIO);
		bO1.setText("ORYGINAŁ / KOPIA");
		bO1.setSelection(true);
		bO2 = new Button(area,SWT.RADIO);
		bO2.setText("ORYGINAŁ");
		bO3 = new Button(area,SWT.RADIO);
		bO3.setText("KOPIA");
		bO4 = new Button(area,SWT.RADIO);
		bO4.setText("DUPLIKAT");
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
		newShell.setText("Rodzaj faktury");
	}

	Button bO1, bO2, bO3, bO4;
}
