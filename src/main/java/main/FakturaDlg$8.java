/*
 * Calls dialog.calcRazem each time the control this listens to loses focus.
 */
package main;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

final class FakturaDlg$8 extends FocusAdapter {
	final FakturaDlg dialog;

	FakturaDlg$8(FakturaDlg dialog) {
		this.dialog = dialog;
	}

	public void focusLost(FocusEvent e) {
		dialog.calcRazem();
	}
}
