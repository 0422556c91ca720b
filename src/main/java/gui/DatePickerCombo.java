/*
 * Wraps an SWT drop-down DateTime in a composite so callers get a yyyy-MM-dd text field with
 * Modify events. The DateTime is the only place the date is held. getDate builds a midnight Date
 * from the DateTime's year, month and day, and getText formats that Date. setText parses its text
 * and passes the result to setDate, which pushes the fields into the DateTime and fires Modify.
 */
package gui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;

/**
 * Pole daty wybieranej z kalendarza. Tekst ma postać yyyy-MM-dd; setText, setDate i wybór daty
 * przez użytkownika wysyłają SWT.Modify do słuchaczy tego pola.
 */
public class DatePickerCombo extends Composite {

    private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    private final DateTime dateTime;

    public DatePickerCombo(Composite parent, int style) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        // Only SWT.BORDER is taken from the caller's style and passed to the DateTime; the
        // composite itself is created with SWT.NONE.
        dateTime = new DateTime(this, SWT.DATE | SWT.DROP_DOWN | (style & SWT.BORDER));
        // A user's pick raises Selection on the inner DateTime, which is re-sent as Modify on this
        // composite, so listeners added through addModifyListener see it.
        dateTime.addListener(SWT.Selection, e -> notifyListeners(SWT.Modify, null));
    }

    public void addModifyListener(ModifyListener listener) {
        addListener(SWT.Modify, e -> listener.modifyText(new ModifyEvent(e)));
    }

    public Date getDate() {
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time of day, so two reads of the same picked day give equal
        // Dates. Calendar and DateTime both count months from 0, so March is 2 on both sides.
        cal.clear();
        cal.set(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());
        return cal.getTime();
    }

    public void setDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        dateTime.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        notifyListeners(SWT.Modify, null);
    }

    public String getText() {
        return formatter.format(getDate());
    }

    /**
     * Tekst, który nie jest datą yyyy-MM-dd, pozostawia pole bez zmian.
     */
    public void setText(String text) {
        try {
            setDate(formatter.parse(text));
        } catch (ParseException e) {
        }
    }
}
