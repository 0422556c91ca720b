/*
 * Handles the Zapisz button: it asks for a file name in an SWT save dialog, with raport.html as
 * the default, and writes the report's html to that file, showing an error dialog when writing
 * fails.
 */
package main;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Slucha zdarzenia na button - Zapisz
 */
final class SaveListener extends SelectionAdapter {
    final RaportDlg dialog;
    
    SaveListener(RaportDlg dlg) {
        this.dialog= dlg;
    }
    
    public void widgetSelected(SelectionEvent e) {
    	// The local FileDialog shadows the field of the same name; this.dialog is still the report
    	// dialog.
    	FileDialog dialog= new FileDialog(this.dialog.getShell(), SWT.SAVE);
    	dialog.setText("Zapisz raport do pliku");
    	dialog.setFilterNames(new String[] { "Pliki HTML", "Wszystkie pliki (*)" });
    	dialog.setFilterExtensions(new String[] { "*.html", "*" }); // Windows wild cards
    	dialog.setFileName("raport.html");
    	String plik= dialog.open();
    	
    	// open returns null on cancel, and then nothing is written. FileWriter uses the platform
    	// default charset.
    	if (plik != null) {
    		File file= new File(plik);
    		try (FileWriter out= new FileWriter(file)) {
    			out.write(this.dialog.html);
    		} catch (IOException e1) {
    			MessageDialog.openError(this.dialog.getShell(), "Błąd", "Nie można zapisać pliku "+ plik+ "\n"+ e1.getMessage());
    		}
        }
    }
}
