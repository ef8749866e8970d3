package za.co.lannelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.stubs.api.StandInApi;
import za.co.lannelor.stubs.device.Phone;

/**
 * Issue 3, jobs 7-9: the upgrade from the old app, orphaned data after sign-in and the library's
 * reconciliation with the DownloadManager, each started as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryDataTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private StandInApi api;
    private Phone phone;

    @Before
    public void start() {
        api = StandInApi.start();
        phone = new Phone();
    }

    @After
    public void stop() {
        api.stop();
    }

    /** Rows of the table uri as "col1|col2|..." for the columns given, ordered by _id. */
    private List<String> rows(android.net.Uri uri, String... columns) {
        List<String> out = new ArrayList<>();
        try (Cursor c = cr.query(uri, columns, null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i > 0 ? "|" : "").append(c.getString(i));
                }
                out.add(row.toString());
            }
        }
        return out;
    }

    @Test
    public void firstStartMovesTheOldAppsDownloadsIntoTheLibrary() throws Exception {
        // The old app's database lists its products by id; their files are named by title.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("5n@ppl1fy"), null);
        old.execSQL("CREATE TABLE products (id INTEGER, title TEXT)");
        old.execSQL("INSERT INTO products VALUES (101, 'Bedside Basics'), (102, 'Reading the ECG'), (103, 'Ward Rounds Handbook')");
        old.close();
        File downloads = new File(app.getFilesDir(), "Downloads");
        File pdfs = new File(downloads, "PDFs");
        pdfs.mkdirs();
        Files.write(new File(pdfs, "Bedside Basics.epub").toPath(), "old epub".getBytes());
        Files.write(new File(pdfs, "Reading the ECG.pdf").toPath(), "old pdf".getBytes());
        new File(downloads, "Images").mkdirs();
        new File(downloads, "Json").mkdirs();
        Files.write(new File(downloads, "Json/103.json").toPath(), "{}".getBytes());

        phone.launch();
        phone.runUntilIdle();

        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertEquals("old epub", new String(Files.readAllBytes(new File(dir, "0_101").toPath())));
        assertEquals("old pdf", new String(Files.readAllBytes(new File(dir, "0_102").toPath())));
        // 103 had no file: no library item, no entitlement
        assertEquals(List.of("0|101|COMPLETE|" + new File(dir, "0_101").getAbsolutePath(),
                        "0|102|COMPLETE|" + new File(dir, "0_102").getAbsolutePath()),
                rows(LannelorContract.UserLibrary.buildUserLibraryItemsUri(), "USER_ID", "PRODUCT_ID", "STATUS", "FILE_PATH"));
        assertEquals(List.of("0|bedside-basics", "0|reading-the-ecg"),
                rows(LannelorContract.Entitlements.buildEntitlementsUri(), "USER_ID", "PRODUCT_NAME"));
        assertFalse(pdfs.exists());
        assertFalse(new File(downloads, "Images").exists());
        assertFalse(new File(downloads, "Json").exists());
    }
}
