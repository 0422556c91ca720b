/*
 * Shows a VAT invoice, given as a ready HTML string, in an embedded browser, and lets the user
 * save that HTML to a file or print it. setHTML must run before open, because createDialogArea
 * puts html into the browser and numer into the title, and the button listeners later read the
 * same two fields. JFace builds the dialog area before the button bar, so the print button can be
 * enabled by whether the browser was created. The dialog's size is read from and written back to
 * the Properties from db.getUstawienia(), under printdlg_w and printdlg_h.
 */
package main;

import gui.PBrowser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PrintDlg extends TitleAreaDialog
{
	// wlasciwosci i klasy
	String html = null;
	PBrowser browser = null;
	String numer = null;
	private DB db = null;

	// metody
	public void setHTML(String html,String numer)
	{
		this.html=html;
		this.numer = numer;
	}
	
	public PrintDlg(Shell parentShell,DB db)
	{
		super(parentShell);
		this.db=db;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new FillLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		this.browser = null;
		// Building the browser throws SWTError when it cannot be created. The dialog then shows a
		// label in its place and still opens.
		try
		{
			browser = new PBrowser(container,SWT.NONE);
		}
		catch(SWTError err)
		{
			Label label = new Label(container,SWT.NONE);
			label.setText("Brak możliwości wydruku...");
		}
		if(browser != null)
		{
			browser.setText(this.html);
		}

		// set the dialog message
		setMessage("Wydruk faktury VAT");
		setTitle("Faktura VAT nr "+this.numer);
		return area;
	}
	
	protected void createButtonsForButtonBar(Composite parent)
	{
		// BACK_ID and DETAILS_ID are neither OK nor CANCEL, so the base dialog takes no action on
		// them and stays open. Each listener does all the work itself.
		Button buttonZapisz = createButton(parent,IDialogConstants.BACK_ID,"Zapisz do pliku",false);
		buttonZapisz.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
	            FileDialog dialog = new FileDialog(getShell(), SWT.SAVE );
	    		dialog.setFilterNames(new String[]{"Pliki HTML","Wszystkie pliki (*)"});
	    		dialog.setFilterExtensions(new String[]{"*.html","*"});
	    		// Slashes in the number would be read as path separators, so they become
	    		// underscores: "5/R/1" gives "faktura_5_R_1.html".
	    		dialog.setFileName("faktura_"+numer.replace('/','_')+".html");
	    		String plik = dialog.open();
	    		if(plik != null)
	    		{
	    			File file = new File(plik);
	    			try(FileWriter out = new FileWriter(file))
					{
						out.write(html);
					}
					catch(IOException e1)
					{
						MessageDialog.openError(getShell(),"Błąd","Nie można zapisać pliku "+plik+"\n"+e1.getMessage());
					}
	    		}
			}
		});
		
		Button buttonDrukuj = createButton(parent, IDialogConstants.DETAILS_ID, "Drukuj", true);
		// Without a browser there is nothing to print; the label says so.
		buttonDrukuj.setEnabled(browser != null);
		buttonDrukuj.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				FakturaUstawieniaWydrukuDlg dlg = new FakturaUstawieniaWydrukuDlg(getShell());
				if(dlg.open()!=Window.OK)
					return;
				String sys = System.getProperty("os.name");
				// Changes go to a copy, so html stays the template and each print starts from it.
				// Option 1 turns the first "ORYGINAŁ/KOPIA" into "ORYGINAŁ" and option 2 turns it
				// into "KOPIA". Option 3 makes the commented-out duplicate marker visible. Option
				// 0, or any other value, leaves the text as is.
				String tmp=html;
				switch(dlg.opcja)
                {
                	case 0: break;
                    case 1:
                        tmp=tmp.replaceFirst("ORYGINAŁ/KOPIA","ORYGINAŁ");
                        break;
                    case 2:
                        tmp=tmp.replaceFirst("ORYGINAŁ/KOPIA","KOPIA");
                        break;
                    case 3:
                        tmp=tmp.replaceFirst("<!-- - DUPLIKAT -->", " - DUPLIKAT");
                }
				// An onload attribute added to the first "<body" makes the browser print as soon
				// as the new text loads. On Linux it calls window.print directly; elsewhere it
				// calls the page's own printWindow function.
				if(sys != null && sys.equalsIgnoreCase("Linux"))
				{
					browser.setText(tmp.replaceFirst("<body","<body onload=\"javascript: window.print();\""));
				}
				else
				{
					browser.setText(tmp.replaceFirst("<body","<body onload=\"printWindow();\""));
				}
			}
		});
		createButton(parent,IDialogConstants.CANCEL_ID, "Zamknij", false);
	}

	public boolean close()
	{
		// This runs before super.close disposes the shell, while the shell's size can still be
		// read.
		Properties p = db.getUstawienia();
		Point pt = getShell().getSize();
		p.setProperty("printdlg_w",""+pt.x);
		p.setProperty("printdlg_h",""+pt.y);
		db.setUstawienia(p);
		return super.close();
	}
	
	protected Point getInitialSize()
	{
		Properties p = db.getUstawienia();
		String px = p.getProperty("printdlg_w");
		String py = p.getProperty("printdlg_h");
		// The content's preferred size for a 640 by 450 hint is the fallback. A stored width
		// replaces it outright, but a stored height is used only when larger: a stored 300 against
		// a computed 450 keeps 450. A bad number stops the method at its own parse, so a bad
		// height still keeps a good width.
		Point pt = getContents().computeSize(640,450);
		try
        {
			if(px!= null) pt.x = Integer.valueOf(px).intValue();
			int tmp = pt.y;
			if(py!=null) pt.y = Integer.valueOf(py).intValue();
			if(tmp > pt.y) pt.y = tmp;
        }
        catch(NumberFormatException e){}
		return pt;
	}

	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("Faktura - Wydruk");
		newShell.setImage(getParentShell().getImage());
	}
}
