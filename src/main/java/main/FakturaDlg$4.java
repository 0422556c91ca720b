/*
 * Opens an item dialog and, on OK, appends its data to dialog.towar and redraws the table with
 * loadTowar.
 */
package main;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class FakturaDlg$4 extends SelectionAdapter {
	final FakturaDlg dialog;

	FakturaDlg$4(FakturaDlg dialog) {
		this.dialog = dialog;
	}

	public void widgetSelected(SelectionEvent e) {
		TowarDlg dlg = new TowarDlg(dialog.getShell(),dialog.db);
		if (dlg.open() == Window.OK) {
			dialog.towar.addElement(dlg.getData());
			dialog.loadTowar();
		}
	}
}
