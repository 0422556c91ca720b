package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainWndTest {
    @TempDir
    Path dir;

    @Test
    void startCreatesTablesAndKeepsWindowSizeAndColumnWidths() throws Exception {
        Path file = dir.resolve("faktury.db");
        Ui ui = new Ui(file);
        MainWnd w = ui.main();
        assertTrue(Files.exists(file));
        assertEquals(0, (int) ui.sync(() -> w.table.getItemCount()));
        ResultSet rs = w.db.getConnection().getMetaData().getTables(null, null, "%", new String[] {"TABLE"});
        int tables = 0;
        while (rs.next())
            tables++;
        assertEquals(6, tables);
        ui.run(() -> {
            w.getShell().setSize(700, 500);
            w.table.getColumn(1).setWidth(222);
        });
        ui.exit();

        ui = new Ui(file);
        Shell s = ui.shell("FakturaX", true);
        MainWnd w2 = ui.main();
        assertEquals(700, (int) ui.sync(() -> s.getSize().x));
        assertEquals(222, (int) ui.sync(() -> w2.table.getColumn(1).getWidth()));
        ui.exit();
    }
}
