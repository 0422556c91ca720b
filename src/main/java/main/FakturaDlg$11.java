/*
 * Changes the sequence number of the invoice being edited. It is refused in demo mode. Otherwise
 * it prompts with the part of dialog.numer before the first slash and requires a positive answer
 * that differs from the current one and is not already taken for the issue date. It then stores
 * the answer in dialog.nowyNumer and fires a Modify event on the issue date field so that field's
 * listeners react.
 */
package main;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class FakturaDlg$11 extends SelectionAdapter {
	final FakturaDlg dialog;

	FakturaDlg$11(FakturaDlg dialog) {
		this.dialog = dialog;
	}

	public void widgetSelected(SelectionEvent e) {
		if (dialog.db.isDemo()) {
			MessageDialog.openInformation(
				dialog.getShell(),
				"Zmiana numeru faktury",
				"W wersji DEMO nie ma możliwości zmiany numeru faktury.");
			return;
		}

		// Strips everything from the first slash onward, for example "12/A" becomes "12".
		String t = dialog.numer.replaceFirst("/.*","");

		InputDialog dlg = new InputDialog(dialog.getShell(),"Numer faktury","Zmień numer faktury:",t,null);
		if (dlg.open() == Window.OK) {
			String v = dlg.getValue();
			long i = 0, n = 0;
			try {
				n = (Integer.valueOf(t)).longValue();
				i = (Integer.valueOf(v)).longValue();
			}
			catch(NumberFormatException ex) {
			}
			// This also returns silently when neither string parses, since both values stay 0.
			if (n == i) return;
			if (n<=0 || i<=0) {
				MessageDialog.openError(
					dialog.getShell(),
					"Zmiana numeru faktury",
					"Nieprawidłowy numer faktury!");
				return;
			}
			// The full number is built from the issue date text and the typed value, then checked
			// for an existing invoice.
			if (dialog.db.isFaktura(dialog.db.getNumerFaktury(
					dialog.textDataWystawienia.getText(),false,v))) {
				MessageDialog.openError(
					dialog.getShell(),
					"Zmiana numeru faktury",
					"Faktura o numerze "+
					dialog.db.getNumerFaktury(
						dialog.textDataWystawienia.getText(),false,v)+
						" już istnieje!");
				return;
			}
			dialog.nowyNumer = v;
			dialog.textDataWystawienia.notifyListeners(SWT.Modify, null);
		}
	}
}
