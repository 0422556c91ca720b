/*
 * Wraps an SWT Browser so callers can set its layout data and load an HTML string. On some systems
 * the string is written to a temporary file and opened by path instead of being passed in
 * directly. The result comes from the browser's setText or setUrl, and stays false if writing the
 * file throws.
 */
package gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;

public class PBrowser
{
	Browser browser;
	/**
	 * Path of the last temporary file written, so the next file-based call can delete it; null
	 * until that first call.
	 */
	private String path = null;
	public PBrowser(Composite parent, int style)
	{
		browser = new Browser(parent, style);
	}
	
	public void setLayoutData(Object layoutData)
	{
		browser.setLayoutData(layoutData);
	}
	
	public boolean setText(String text)
	{
		boolean result = false;
		String osName = System.getProperty("os.name");
		// On Windows 98/Me the page is written to a temporary ISO-8859-2 file and loaded by URL
		if(osName.indexOf("98") >= 0 || osName.indexOf("Me") >= 0)
		{
			try
			{
				File file = File.createTempFile("partnerx", ".html");
	      file.deleteOnExit();
	      if(path != null)
	      	(new File(path)).delete();
	      path = file.getPath();
	      OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "iso-8859-2");
	      writer.write(text.replaceFirst("<head>", "<head>\n<meta http-equiv=\"Content-type\" content=\"text\\/html; charset=ISO-8859-2\" \\/>"));
	      writer.close();
	      result = browser.setUrl(file.getPath());
			}
			catch(Exception ex)
			{
			}
		}
		else
		{
			result = browser.setText(text);
		}
		return(result);
	}
	
}
