/*
 * Fills the buyer fields of the invoice dialog from the nabywca table when the name or NIP combo
 * fires a selection. The firing widget picks the lookup column, a prepared statement binds that
 * combo's text, and the first matching row overwrites the name, NIP, address and recipient-address
 * fields. An SQLException ends the handler silently.
 */
package main;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class FakturaDlg$1 extends SelectionAdapter {
	final FakturaDlg dialog;

	FakturaDlg$1(FakturaDlg dialog) {
		this.dialog = dialog;
	}

	public void widgetSelected(SelectionEvent e) {
		try {
			String sql = "select nazwa,nip,adres,adresnumer,miastokod,miasto,adresat_nazwa,adresat_adres,adresat_adresnumer,adresat_miastokod,adresat_miasto from nabywca where ";
			// Any widget other than comboNazwa searches by nip. The same test is repeated below to
			// pick the bound value, so the column and the parameter stay paired.
			if (e.widget == dialog.comboNazwa) {
				sql += "nazwa=?";
			}
			else {
				sql += "nip=?";
			}
			PreparedStatement pstm = dialog.db.getConnection().prepareStatement(sql);
			if (e.widget == dialog.comboNazwa) {
				pstm.setString(1,dialog.comboNazwa.getText());
			}
			else {
				pstm.setString(1,dialog.comboNIP.getText());
			}
			ResultSet rs = pstm.executeQuery();
			if (rs != null) {
				// Only the first row is used. Columns 1 to 11 follow the select list order, and
				// with no match the fields keep what the user typed.
				if (rs.next()) {
					dialog.comboNazwa.setText(rs.getString(1));
					dialog.comboNIP.setText(rs.getString(2));
					dialog.textAdres.setText(rs.getString(3));
					dialog.textAdresNumer.setText(rs.getString(4));
					dialog.textMiastoKod.setText(rs.getString(5));
					dialog.textMiasto.setText(rs.getString(6));
					dialog.textNazwa2.setText(rs.getString(7));
					dialog.textAdres2.setText(rs.getString(8));
					dialog.textAdresNumer2.setText(rs.getString(9));
					dialog.textMiastoKod2.setText(rs.getString(10));
					dialog.textMiasto2.setText(rs.getString(11));
				}
			}
			if (rs != null) rs.close();
			pstm.close();
		}
		catch (SQLException ex) {
		}
	}
}
