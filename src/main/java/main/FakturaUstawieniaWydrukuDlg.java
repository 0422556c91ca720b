/*
 * Asks which kind of invoice to print through four radio buttons and leaves the choice in the
 * public field opcja for the caller to read after the dialog closes with OK.
 */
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

	/**
	 * 1, 2 and 3 stand for ORYGINAŁ, KOPIA and DUPLIKAT. 0 stands for ORYGINAŁ / KOPIA, and it is
	 * also the value left after cancel.
	 */
	public int opcja = 0;

	protected void okPressed()
	{
		// Radio buttons in one parent exclude each other, so at most one of these lines fires.
		// ORYGINAŁ / KOPIA has no line of its own and leaves opcja at 0.
		if (buttonOryginal.getSelection()) opcja = 1;
		if (buttonKopia.getSelection()) opcja = 2;
		if (buttonDuplikat.getSelection()) opcja = 3;
		super.okPressed();
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite)super.createDialogArea(parent);
		buttonOryginalKopia = new Button(area,SWT.RADIO);
		buttonOryginalKopia.setText("ORYGINAŁ / KOPIA");
		// Preselected so some option is always chosen.
		buttonOryginalKopia.setSelection(true);
		buttonOryginal = new Button(area,SWT.RADIO);
		buttonOryginal.setText("ORYGINAŁ");
		buttonKopia = new Button(area,SWT.RADIO);
		buttonKopia.setText("KOPIA");
		buttonDuplikat = new Button(area,SWT.RADIO);
		buttonDuplikat.setText("DUPLIKAT");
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

	Button buttonOryginalKopia, buttonOryginal, buttonKopia, buttonDuplikat;
}
