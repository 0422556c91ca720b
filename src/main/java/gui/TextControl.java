/*
 * Wraps one SWT Text in a borderless composite and turns it into a typed input for whole numbers,
 * percentages, real numbers or money amounts. setType installs per-keystroke Verify filters and a
 * focus-lost handler. getBigDecimal parses the raw text, clamps it to the optional minimum and
 * maximum, and rounds it to the type's scale. getText renders that value back with a comma as the
 * decimal separator. setText and focus loss both rewrite the field through getText, so the visible
 * content settles into that normalized form; any other type value leaves the text unfiltered.
 */
package gui;

import java.math.BigDecimal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class TextControl extends Composite {

    /**
     * Inner widget that receives all input, listeners and text; the composite itself only provides
     * layout.
     */
    Text textField;
    /**
     * Zero means plain text; the value chosen by setType decides parsing, rounding and formatting
     * in getBigDecimal, getText and setText.
     */
    private int type = 0;
    public static final int DIGIT = 1;
    public static final int REAL = 2;
    public static final int MONEY = 3;
    public static final int PERCENT = 4;
    /**
     * Null means unbounded; clamping happens only in getBigDecimal, so the visible text is
     * corrected only when getText is next written back (focus loss or setText). PERCENT overwrites
     * both bounds with 0 and 100.
     */
    private BigDecimal min = null;
    private BigDecimal max = null;

    public void setMinimum(BigDecimal min) {
        this.min = min;
    }

    public void setMaximum(BigDecimal max) {
        this.max = max;
    }

    public TextControl(Composite parent, int style) {
        // The border bit is stripped from the composite so that only the inner Text, which gets
        // the full style at construction, draws a border.
        super(parent, style & ~SWT.BORDER);
        // Zero margins and a single column let the text field fill the composite's whole width
        // with no visible padding.
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 0;
        gridLayout.numColumns = 1;
        gridLayout.marginHeight = 0;
        setLayout(gridLayout);
        textField = new Text(this, style);
        textField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    /**
     * Registers on the inner Text, because that widget rather than the wrapping composite receives
     * keyboard focus.
     */
    public void addFocusListener(FocusListener listener) {
        textField.addFocusListener(listener);
    }

    public void setType(int type) {
        this.type = type;
        switch (type) {
            case REAL:
            case MONEY: {
                textField.setTextLimit(15);
                // Reformats existing content at once, so text entered before the type was set
                // already matches the new type.
                textField.setText(getText());
                // On focus loss the text is rewritten from getText, e.g. MONEY "7," becomes
                // "7,00".
                textField.addFocusListener(new FocusAdapter() {

                    public void focusLost(FocusEvent e) {
                        textField.setText(getText());
                    }
                });
                // dopuszcza cyfry i jeden separator dziesiętny (przecinek lub kropka), nie na początku
                textField.addListener(SWT.Verify, new Listener() {

                    // e.text is the inserted string and e.start..e.end the range it replaces;
                    // ctext is the current text without that range, so a separator being
                    // overwritten does not count. Example: with "1,5", typing "." is rejected, but
                    // selecting ",5" and typing ".25" is accepted.
                    public void handleEvent(Event e) {
                        String text = e.text;
                        String ctext = textField.getText().substring(0, e.start)
                                       + textField.getText().substring(e.end);
                        char[] chars = new char[text.length()];
                        text.getChars(0, chars.length, chars, 0);
                        boolean comma = false;
                        if (ctext.indexOf(',') != -1 || ctext.indexOf('.') != -1) {
                            comma = true;
                        }
                        for (int i = 0; i < chars.length; i++) {
                            if (chars[i] == ',' || chars[i] == '.') {
                                // A separator is refused when one already remains or when it would
                                // become the field's first character, e.g. typing "," into an
                                // empty field.
                                if (comma || (e.start == 0 && i == 0)) {
                                    e.doit = false;
                                    return;
                                } else {
                                    comma = true;
                                }
                            } else if ('0' > chars[i] || chars[i] > '9') {
                                e.doit = false;
                                return;
                            }
                        }
                    }
                });
                break;
            }
            case DIGIT:
            case PERCENT: {
                // Fixed 0..100 bounds replace any earlier setMinimum or setMaximum values.
                if(type==PERCENT)
                {
                    min=new BigDecimal(0);
                    max=new BigDecimal(100);
                }
                textField.setTextLimit(20);
                textField.setText(getText());
                textField.addFocusListener(new FocusAdapter() {

                    public void focusLost(FocusEvent e) {
                        textField.setText(getText());
                    }
                });
                // dopuszcza wyłącznie cyfry
                textField.addListener(SWT.Verify, new Listener() {

                    // Only digits pass; a deletion has an empty e.text, the loop does not run, and
                    // the edit is allowed.
                    public void handleEvent(Event e) {
                        String text = e.text;
                        char[] chars = new char[text.length()];
                        text.getChars(0, chars.length, chars, 0);
                        for (int i = 0; i < chars.length; i++) {
                            if ('0' > chars[i] || chars[i] > '9') {
                                e.doit = false;
                                return;
                            }
                        }
                    }
                });
                break;
            }
            default: {
                textField.setTextLimit(250);
            }
        }
    }

    /**
     * Drops one trailing comma, turns every comma into a dot, parses, clamps, then rounds half-up
     * to 0 decimals for DIGIT and PERCENT, 3 for REAL and 2 for MONEY. Example: MONEY "12,345"
     * gives 12.345, which rounds to 12.35. For the plain-text type it returns null.
     */
    public BigDecimal getBigDecimal() {
        BigDecimal d = null;
        if (type == REAL || type == MONEY || type==DIGIT || type==PERCENT) {
            String text = textField.getText();
            if (text.length() > 0 && text.charAt(text.length() - 1) == ',') {
                text = text.substring(0, text.length() - 1);
            }
            text = text.replace(',', '.');
            try {
                d = new BigDecimal(text);
                if(min!=null && d.compareTo(min)<0)
                    d=min;
                if(max!=null && d.compareTo(max)>0)
                    d=max;
            } catch (NumberFormatException e) {
                // Empty or unparsable text, such as a lone ",", becomes 0 here without passing
                // through the min/max clamp.
                d = new BigDecimal(0);
            }
            if(type==DIGIT || type==PERCENT)
                d = d.setScale(0, BigDecimal.ROUND_HALF_UP);
            else if (type == REAL) {
                d = d.setScale(3, BigDecimal.ROUND_HALF_UP);
            } else {
                d = d.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
        }
        return d;
    }

    /**
     * REAL example: "12" becomes 12.000, then "12,000", and the regex strips a comma followed only
     * by zeros, giving "12". "2,5" becomes "2,500", which keeps its fraction because it is not all
     * zeros.
     */
    public String getText() {
        if (type == REAL) {
            String text = getBigDecimal().toString();
            if (text == null) {
                text = "0";
            } else {
                text = text.replace('.', ',');
                text = text.replaceAll(",[0]*$", "");
            }
            return text;
        } else if (type == MONEY) {
            // MONEY always shows two decimals, e.g. "7" becomes "7,00".
            String text = getBigDecimal().toString();
            if (text == null) {
                text = "0,00";
            } else {
                text = text.replace('.', ',');
            }
            return text;
        } 
        else if (type == DIGIT || type==PERCENT) {
            // DIGIT and PERCENT show whole numbers; a PERCENT field holding "250" renders as
            // "100".
            String text = getBigDecimal().toString();
            if (text == null) {
                text = "0";
            }
            return text;
        } else {
            return textField.getText();
        }

    }

    /**
     * For empty or null input, REAL defaults to "0,000" and MONEY to "0,00", and DIGIT and PERCENT
     * to "0". The raw string is written first so that getText can parse it.
     */
    public void setText(String string) {
        if ((type == REAL || type == MONEY) && (string == null || string.length() == 0)) {
            string = "0,00";
            if (type == REAL) {
                string = string + "0";
            }
        }
        if ((type == DIGIT || type==PERCENT) && (string == null || string.length() == 0)) {
            string = "0";
        }
        textField.setText(string);
        // The second write replaces the raw input with its normalized form, e.g. MONEY "3.5" is
        // shown as "3,50" and REAL "0,000" as "0".
        textField.setText(getText());
    }
}
