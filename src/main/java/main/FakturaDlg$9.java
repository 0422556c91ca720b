/*
 * Calls dialog.calcRazem each time the control this listens to sends a selection event.
 */
package main;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class FakturaDlg$9 extends SelectionAdapter {
	final FakturaDlg dialog;

	FakturaDlg$9(FakturaDlg dialog) {
		this.dialog = dialog;
	}

	public void widgetSelected(SelectionEvent e) {
		dialog.calcRazem();
	}
}
