/*
 * Handles the Drukuj button: it reloads the report HTML into the dialog's browser with an onload
 * handler added to the body tag, so printing starts once the page loads.
 */
package main;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Slucha zdarzenia na button - Drukuj
 */
final class PrintListener extends SelectionAdapter {
    final RaportDlg dialog;
    
    PrintListener(RaportDlg dlg) {
        this.dialog= dlg;
    }
    
    public void widgetSelected(SelectionEvent e) {
    	// Linux uses window.print(); other systems call printWindow from the page header.
    	// dialog.html itself is not changed.
    	String sys= System.getProperty("os.name");

    	// w Linuxie drukowanie przez window.print(), w pozostalych przez printWindow()
    	if (sys!= null && sys.equalsIgnoreCase("Linux")) {
    		dialog.browser.setText(dialog.html.replaceFirst("<body", "<body onload=\"javascript: window.print();\""));
    	} else {
    		dialog.browser.setText(dialog.html.replaceFirst("<body", "<body onload=\"printWindow();\""));
    	}
    }
}
