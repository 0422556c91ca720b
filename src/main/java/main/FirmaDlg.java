/*
 * Edits the seller's company details held in a Properties object. setData supplies the object
 * before open, and createDialogArea builds a two-column label and field grid and then calls
 * loadData to copy each key into its field. okPressed writes every field back under the same keys
 * before closing, and the caller reads the result with getData. Because the passed object itself
 * is kept, the edits land in the caller's instance, and cancel leaves it untouched.
 */
package main;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FirmaDlg extends TitleAreaDialog
{
	private Text textEmail;
	private Text textTelefon;
	private Button buttonNotariusz;
	private Text textNIP;
	private Text textNazwa;
	private Text textKonto;
	private Text textBank;
	private Text textMiasto;
	private Text textMiastoKod;
	private Text textAdresNumer;
	private Text textAdres;
	/**
	 * Starts empty so the dialog also works without setData, showing blank fields.
	 */
	private java.util.Properties p = new java.util.Properties();

	/**
	 * A null argument is ignored and the current object is kept. The given object is stored by
	 * reference, so okPressed writes into the caller's instance.
	 */
	public void setData(java.util.Properties data) {
		if (data != null) p = data;
	}

	/**
	 * Returns the object okPressed filled. Before OK it holds only what setData supplied.
	 */
	public java.util.Properties getData() {
		return p;
	}

	public FirmaDlg(Shell parentShell)
	{
		super(parentShell);
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// The container fills the dialog area so fields with FILL_HORIZONTAL can widen with the
		// window.
		GridData containerData = new GridData(GridData.HORIZONTAL_ALIGN_FILL|GridData.FILL_BOTH);
		container.setLayoutData(containerData);
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 20;
		// In a two-column grid each label is followed by its field, so widgets must be created in
		// label-then-field order or the rows shift.
		gridLayout.numColumns = 2;
		container.setLayout(gridLayout);
		{
			Label labelNazwa = new Label(container, SWT.NONE);
			labelNazwa.setText("Nazwa");
		}
		{
			textNazwa = new Text(container, SWT.BORDER);
			textNazwa.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
		{
			Label labelNIP = new Label(container, SWT.NONE);
			GridData nipLabelData = new GridData();
			labelNIP.setLayoutData(nipLabelData);
			labelNIP.setText("NIP");
		}
		{
			textNIP = new Text(container, SWT.BORDER);
			textNIP.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		}
		{
			Label labelAdres = new Label(container, SWT.NONE);
			labelAdres.setText("Adres");
		}
		{
			// Street and house number share one grid cell through a nested two-column composite
			// with zero margins, so its edges line up with the single fields. The street stretches
			// while the number has an 80-pixel width hint.
			Composite adresComposite = new Composite(container, SWT.NONE);
			adresComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
			GridLayout adresLayout = new GridLayout();
			adresLayout.marginHeight = 0;
			adresLayout.marginWidth = 0;
			adresLayout.numColumns = 2;
			adresComposite.setLayout(adresLayout);
			textAdres = new Text(adresComposite,SWT.BORDER);
			GridData adresTextData = new GridData(GridData.FILL_HORIZONTAL);
			textAdres.setLayoutData(adresTextData);
			textAdresNumer = new Text(adresComposite,SWT.BORDER);
			GridData adresNumerData = new GridData();
			adresNumerData.widthHint = 80;
			textAdresNumer.setLayoutData(adresNumerData);
		}
		{
			Label labelKodMiasto = new Label(container, SWT.NONE);
			labelKodMiasto.setText("Kod, Miasto");
		}
		{
			// Same nesting as the address row, but the fixed-width postal code comes first and the
			// city stretches.
			Composite kodMiastoComposite = new Composite(container, SWT.NONE);
			kodMiastoComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
			GridLayout kodMiastoLayout = new GridLayout();
			kodMiastoLayout.numColumns = 2;
			kodMiastoLayout.marginHeight = 0;
			kodMiastoLayout.marginWidth = 0;
			kodMiastoComposite.setLayout(kodMiastoLayout);
			textMiastoKod = new Text(kodMiastoComposite,SWT.BORDER);
			GridData miastoKodData = new GridData();
			miastoKodData.widthHint = 80;
			textMiastoKod.setLayoutData(miastoKodData);
			textMiasto = new Text(kodMiastoComposite,SWT.BORDER);
			GridData miastoData = new GridData(GridData.FILL_HORIZONTAL);
			textMiasto.setLayoutData(miastoData);
		}
		{
			Label labelBank = new Label(container, SWT.NONE);
			GridData bankLabelData = new GridData();
			labelBank.setLayoutData(bankLabelData);
			labelBank.setText("Bank");
		}
		{
			textBank = new Text(container, SWT.BORDER);
			textBank.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		}
		{
			Label labelKonto = new Label(container, SWT.NONE);
			labelKonto.setText("Konto");
		}
		{
			textKonto = new Text(container, SWT.BORDER);
			textKonto.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		}
		{
			Label labelTelefon = new Label(container, SWT.NONE);
			labelTelefon.setText("Telefony");
		}
		{
			textTelefon = new Text(container, SWT.BORDER);
			textTelefon.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		}
		{
			Label labelEmail = new Label(container, SWT.NONE);
			labelEmail.setText("Email");
		}
		{
			textEmail = new Text(container, SWT.BORDER);
			textEmail.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		}
		{
			// The checkbox has no label, so it spans both columns and is right-aligned to keep the
			// grid pairs intact.
			buttonNotariusz = new Button(container, SWT.CHECK);
			GridData notariuszData = new GridData(GridData.HORIZONTAL_ALIGN_END);
			notariuszData.horizontalSpan = 2;
			buttonNotariusz.setLayoutData(notariuszData);
			buttonNotariusz.setText("Kancelaria Notarialna");
		}

		setMessage("Dane sprzedawcy");
		setTitle("Firma");

		// Must run after every field exists, because loadData writes into all of them.
		loadData();
		return area;
	}

	/**
	 * A missing key shows as an empty field. The checkbox is ticked only when notariusz is exactly
	 * "1", which matches what okPressed stores.
	 */
	private void loadData()
	{
		textNazwa.setText((p.getProperty("nazwa") != null) ?
			p.getProperty("nazwa") : "");
		textNIP.setText((p.getProperty("nip") != null) ?
			p.getProperty("nip") : "");
		textAdres.setText((p.getProperty("adres") != null) ?
			p.getProperty("adres") : "");
		textAdresNumer.setText((p.getProperty("adresnumer") != null) ?
			p.getProperty("adresnumer") : "");
		textMiastoKod.setText((p.getProperty("miastokod") != null) ?
			p.getProperty("miastokod") : "");
		textMiasto.setText((p.getProperty("miasto") != null) ?
			p.getProperty("miasto") : "");
		textBank.setText((p.getProperty("bank") != null) ?
			p.getProperty("bank") : "");
		textKonto.setText((p.getProperty("konto") != null) ?
			p.getProperty("konto") : "");
		textTelefon.setText((p.getProperty("telefony") != null) ?
			p.getProperty("telefony") : "");
		textEmail.setText((p.getProperty("email") != null) ?
			p.getProperty("email") : "");
		buttonNotariusz.setSelection((p.getProperty("notariusz") != null) &&
			p.getProperty("notariusz").equals("1"));
	}

	/**
	 * Every key is written even if unchanged, so after OK the Properties holds all eleven keys,
	 * with empty strings for blank fields and notariusz as "1" or "0".
	 */
	protected void okPressed()
	{
		p.setProperty("nazwa",textNazwa.getText());
		p.setProperty("nip",textNIP.getText());
		p.setProperty("adres",textAdres.getText());
		p.setProperty("adresnumer",textAdresNumer.getText());
		p.setProperty("miastokod",textMiastoKod.getText());
		p.setProperty("miasto",textMiasto.getText());
		p.setProperty("bank",textBank.getText());
		p.setProperty("konto",textKonto.getText());
		p.setProperty("telefony",textTelefon.getText());
		p.setProperty("email",textEmail.getText());
		p.setProperty("notariusz",buttonNotariusz.getSelection() ? "1" : "0");
		// Values are saved before super.okPressed closes the dialog and disposes the fields, so
		// they are still readable here.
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
		newShell.setText("Firma");
	}
}
