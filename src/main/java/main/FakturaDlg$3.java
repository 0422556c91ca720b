/*
 * Sets the payment deadline to the issue date plus a day count derived from the selected payment
 * option.
 */
package main;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class FakturaDlg$3 extends SelectionAdapter {
	final FakturaDlg dialog;

	FakturaDlg$3(FakturaDlg dialog) {
		this.dialog = dialog;
	}

	public void widgetSelected(SelectionEvent e) {
		// selected payment option -> number of days until the payment deadline
		int i = dialog.comboPlatnosc.getSelectionIndex();
		// Index 0 gives 0 days, 1 and 2 give 3, and from 3 on each step adds a week: 3 gives 7, 4
		// gives 14.
		if (i>2) i = (i-2)*7;
		if (i==1 || i==2) i = 3;
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(dialog.textDataWystawienia.getDate());
		cal.add(java.util.Calendar.DAY_OF_MONTH,i);
		dialog.textTerminPlatnosci.setDate(cal.getTime());
	}
}
