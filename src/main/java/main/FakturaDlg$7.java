/*
 * Handles double-clicks on the item table. A click on a row edits that item through TowarDlg, and
 * a click on empty space fires a Selection event on the given button, running that button's
 * handler instead.
 */
package main;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.TableItem;

final class FakturaDlg$7 extends MouseAdapter {
	final FakturaDlg dialog;
	/**
	 * Button whose selection listeners run when a double-click misses every row.
	 */
	private final Button button;

	FakturaDlg$7(FakturaDlg dialog, Button button) {
		this.dialog = dialog;
		this.button = button;
	}

	public void mouseDoubleClick(MouseEvent e) {
		TableItem item = dialog.table.getItem(new Point(e.x,e.y));
		if (item != null) {
			TowarDlg dlg = new TowarDlg(dialog.getShell(),dialog.db);
			dlg.setData((java.util.Properties)dialog.towar.elementAt(dialog.table.indexOf(item)));
			if (dlg.open() == Window.OK) {
				dialog.towar.setElementAt(dlg.getData(),dialog.table.indexOf(item));
				dialog.loadTowar();
			}
		}
		else {
			button.notifyListeners(SWT.Selection, null);
		}
	}
}
