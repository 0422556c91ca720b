/*
 * Removes the selected row's item from dialog.towar and reloads the table; with no selection
 * nothing happens.
 */
package main;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class FakturaDlg$6 extends SelectionAdapter {
	final FakturaDlg dialog;

	FakturaDlg$6(FakturaDlg dialog) {
		this.dialog = dialog;
	}

	public void widgetSelected(SelectionEvent e) {
		int s = dialog.table.getSelectionIndex();
		if (s<0) return;
		dialog.towar.remove(s);
		dialog.loadTowar();
	}
}
