/*
 * Asks for the database password in one masked field and keeps the typed text in haslo when OK is
 * pressed. The caller reads it with getHaslo after open returns, and this dialog does no checking
 * itself.
 */
package main;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LoginDlg extends TitleAreaDialog
{
	/**
	 * Stays null unless OK was pressed, so a null after open means the dialog was cancelled or
	 * closed.
	 */
	private String haslo = null;
	private Text textHaslo;

	public LoginDlg(Shell parentShell)
	{
		super(parentShell);
	}

	public String getHaslo() {
		return haslo;
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite)super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL|
								GridData.FILL_BOTH));
		{
			Label labelHaslo = new Label(container, SWT.NONE);
			labelHaslo.setText("Podaj hasło do bazy danych");
		}
		{
			textHaslo = new Text(container, SWT.BORDER|SWT.PASSWORD);
			textHaslo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}

		setTitle("FakturaX");
		setMessage("Logowanie do bazy danych");
		// Puts the cursor in the password field so the user can type without clicking first.
		textHaslo.forceFocus();

		return area;
	}

	protected void okPressed()
	{
		// The text is read before super.okPressed closes the dialog and disposes the field, since
		// a disposed Text can no longer be read.
		haslo = textHaslo.getText();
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
		newShell.setText("Logowanie");
	}
}
