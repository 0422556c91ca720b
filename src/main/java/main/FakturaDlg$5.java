/*
 * Edits the selected item in a prefilled TowarDlg and, on OK, replaces it in dialog.towar and
 * reloads the table.
 */
package main;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class FakturaDlg$5 extends SelectionAdapter {
	final FakturaDlg dialog;

	FakturaDlg$5(FakturaDlg dialog) {
		this.dialog = dialog;
	}

	public void widgetSelected(SelectionEvent e) {
		int s = dialog.table.getSelectionIndex();
		if (s<0) return;
		TowarDlg dlg = new TowarDlg(dialog.getShell(),dialog.db);
		// The table row index is used directly as the towar index, so table rows must keep the
		// order of dialog.towar.
		dlg.setData((java.util.Properties)dialog.towar.elementAt(s));
		if (dlg.open() == Window.OK) {
			dialog.towar.setElementAt(dlg.getData(),s);
			dialog.loadTowar();
		}
	}
}
