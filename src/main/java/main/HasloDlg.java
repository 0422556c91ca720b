/*
 * Changes the database access password. The user enters the current password and the new one
 * twice. okPressed checks the current password with db.validPassword and requires the two new
 * entries to match. It then encrypts the new password with Enigma, stores it as k1program in the
 * Properties from db.getUstawienia, passes them to setUstawienia and closes. Each failed check
 * returns early and leaves the dialog open.
 */
package main;

import java.util.Properties;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class HasloDlg extends TitleAreaDialog
{
	private DB db;
	private Text textHaslo2;
	private Text textHaslo1;
	private Text textHaslo0;

	public HasloDlg(Shell parentShell,DB db)
	{
		super(parentShell);
		this.db = db;
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite)super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 20;
		gridLayout.numColumns = 2;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL|
								GridData.FILL_BOTH));
		{
			Label labelAktualne = new Label(container, SWT.NONE);
			labelAktualne.setText("Aktualne hasło");
		}
		{
			// SWT.PASSWORD masks the typed characters, as in the two fields below.
			textHaslo0 = new Text(container, SWT.BORDER|SWT.PASSWORD);
			textHaslo0.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
		{
			Label labelNowe = new Label(container, SWT.NONE);
			labelNowe.setText("Nowe hasło");
		}
		{
			textHaslo1 = new Text(container, SWT.BORDER|SWT.PASSWORD);
			textHaslo1.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		}
		{
			Label labelPowtorz = new Label(container, SWT.NONE);
			labelPowtorz.setText("Powtórz Nowe hasło");
		}
		{
			textHaslo2 = new Text(container, SWT.BORDER|SWT.PASSWORD);
			textHaslo2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		}

		setTitle("Ustaw hasło");
		setMessage("Ustaw hasło dostępu do bazy danych");

		return area;
	}

	protected void okPressed()
	{
		// A wrong current password stops here, before any settings are read or written.
		if (!db.validPassword(textHaslo0.getText())) {
			MessageDialog.openError(
				getShell(),
				"Błąd",
				"Podane Aktualne hasło jest nieprawidłowe!");
			return;
		}
		String h1 = textHaslo1.getText(),
			h2 = textHaslo2.getText();
		if ((h1 == null) || (h2 == null)) return;
		// Mismatched entries keep the dialog open for correction. Two equal empty entries pass and
		// are encrypted like any other value.
		if (!h1.equals(h2)) {
			MessageDialog.openError(getShell(),"Błąd","Podane hasła różnią się!");
			return;
		}
		Enigma e = new Enigma();
		String k = e.Encrypt(h1);
		Properties p = db.getUstawienia();
		// If Encrypt returns null, the key is stored as an empty string rather than left out.
		p.setProperty("k1program",(k != null) ? k : "");
		// Only k1program is changed in the Properties read from db before they are passed back.
		db.setUstawienia(p);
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
		newShell.setText("Hasło");
	}
}
