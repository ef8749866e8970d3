/*
 * Robolectric tests of what the app does with stored data when it starts and when a user signs in,
 * driven through Phone as a user would drive it. Each test seeds the old app's files and database,
 * the content provider or the DownloadManager. It then launches the app or signs in, runs until
 * idle and compares provider rows as the strings rows() builds. StandInApi is started before every
 * test and stopped after it, because startup and sign-in call the API. The entitlement test swaps
 * it for a OneAnswerServer for the length of one sync.
 */
package za.co.lannelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListView;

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

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.OneAnswerServer;
import za.co.lannelor.R;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.provider.LannelorContract.Entitlements;
import za.co.lannelor.provider.LannelorContract.UserLibrary;
import za.co.lannelor.services.LannelorApiSyncService;
import za.co.lannelor.stubs.api.StandInApi;
import za.co.lannelor.stubs.device.Phone;

/**
 * The upgrade from the old app, orphaned data after sign-in and the library's
 * reconciliation with the DownloadManager, each started as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryDataTest {

    /**
     * The Robolectric application of the running test; cr reaches the app's content provider
     * through it, so the tests read and write the same tables the app uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private StandInApi api;
    private Phone phone;

    @Before
    public void start() {
        // start() hands back the server that is already running if there is one, so a server
        // another test left up is reused rather than bound twice.
        api = StandInApi.start();
        phone = new Phone();
    }

    @After
    public void stop() {
        // stop() clears the running server and frees the port, so the next test's start() can bind
        // a fresh server with fresh in-memory users and tokens.
        api.stop();
    }

    /** Rows of the table uri as "col1|col2|...", ordered by _id. */
    private List<String> rows(Uri uri, String... columns) {
        List<String> out = new ArrayList<>();
        // Sorting by _id keeps rows in insertion order, so whole lists can be compared. Every cell
        // is read with getString, so numbers come out as decimal text: USER_ID 0 and PRODUCT_ID
        // 101 give "0|101", and a NULL cell shows as the text null.
        try (Cursor c = cr.query(uri, columns, null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    // The bar goes before every cell but the first, so three columns give "a|b|c"
                    // with no trailing separator.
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
        // The old database is opened by the file name the app migrates from; its products table is
        // the only map from a title to a product id.
        old.execSQL("CREATE TABLE products (id INTEGER, title TEXT)");
        old.execSQL("INSERT INTO products VALUES (101, 'Bedside Basics'), (102, 'Reading the ECG'), (103, 'Ward Rounds Handbook')");
        old.close();
        // The old layout keeps documents in Downloads/PDFs, named by title plus extension, and
        // keeps per-product JSON in Downloads/Json, named by id, beside an Images folder.
        File downloads = new File(app.getFilesDir(), "Downloads");
        File pdfs = new File(downloads, "PDFs");
        pdfs.mkdirs();
        Files.write(new File(pdfs, "Bedside Basics.epub").toPath(), "old epub".getBytes());
        Files.write(new File(pdfs, "Reading the ECG.pdf").toPath(), "old pdf".getBytes());
        new File(downloads, "Images").mkdirs();
        new File(downloads, "Json").mkdirs();
        // Product 103 gets only a JSON file and no document, so it is the case the migration must
        // skip.
        Files.write(new File(downloads, "Json/103.json").toPath(), "{}".getBytes());

        phone.launch();
        phone.runUntilIdle();

        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // A migrated file is renamed to userId_productId with no extension, under the signed-out
        // user 0: the EPUB for 101 becomes 0_101 in the external Downloads directory. Matching the
        // old bytes shows it is the old file, not a new download.
        assertEquals("old epub", new String(Files.readAllBytes(new File(dir, "0_101").toPath())));
        assertEquals("old pdf", new String(Files.readAllBytes(new File(dir, "0_102").toPath())));
        // 103 had no file: no library item, no entitlement
        assertEquals(List.of("0|101|COMPLETE|" + new File(dir, "0_101").getAbsolutePath(),
                        "0|102|COMPLETE|" + new File(dir, "0_102").getAbsolutePath()),
                rows(UserLibrary.buildUserLibraryItemsUri(), "USER_ID", "PRODUCT_ID", "STATUS", "FILE_PATH"));
        // The entitlement name is the title lowercased with spaces turned to hyphens: "Reading the
        // ECG" becomes reading-the-ecg. Product 103 has no row, because it had no file.
        assertEquals(List.of("0|bedside-basics", "0|reading-the-ecg"),
                rows(Entitlements.buildEntitlementsUri(), "USER_ID", "PRODUCT_NAME"));
        // All three old folders are removed, including Images and Json, which held nothing that
        // was migrated.
        assertFalse(pdfs.exists());
        assertFalse(new File(downloads, "Images").exists());
        assertFalse(new File(downloads, "Json").exists());
    }

    @Test
    public void oldDownloadsStayWhenTheOldDatabaseCannotBeRead() throws Exception {
        // Only the old files exist here and no old database is created, so titles cannot be mapped
        // to product ids.
        File pdfs = new File(app.getFilesDir(), "Downloads/PDFs");
        pdfs.mkdirs();
        Files.write(new File(pdfs, "Bedside Basics.epub").toPath(), "old epub".getBytes());

        phone.launch();
        phone.runUntilIdle();

        // Without that map the old file stays where it was and no library row is made, so nothing
        // is lost or half-migrated.
        assertEquals(List.of("Bedside Basics.epub"), List.of(pdfs.list()));
        assertEquals(List.of(), rows(UserLibrary.buildUserLibraryItemsUri(), "PRODUCT_ID"));
    }

    @Test
    public void anEmptyEntitlementListFromTheServerSyncsNone() throws Exception {
        // A signed-in user 1 is set up directly through startUserSession, skipping the sign-in
        // screen, so the sync runs with an authenticated token.
        AuthCredentials user = new AuthCredentials();
        user.setUserId(1);
        user.setAuthToken("token");
        user.setAuthenticated(true);
        LannelorApplication.instance().startUserSession(user);

        // StandInApi is stopped before OneAnswerServer opens and started again after it closes.
        // The two never run at the same time, and @After still finds a running server to stop.
        api.stop();
        // The sync's only reply is an empty JSON array, which must leave the entitlements table
        // empty rather than fail the sync.
        try (OneAnswerServer server = new OneAnswerServer("[]")) {
            app.startService(new Intent(app, LannelorApiSyncService.class)
                    .putExtra(LannelorApiSyncService.FLAG_SYNC_ENTITLEMENTS, true));
            phone.runUntilIdle();
        }
        api = StandInApi.start();
        assertEquals(List.of(), rows(Entitlements.buildEntitlementsUri(), "PRODUCT_NAME"));
    }

    /** Stores a library row of the signed-out user (0), its file in the downloads dir. */
    private void libraryRow(int productId, String status, long downloadId) {
        // The row is written straight through the provider, as if an earlier session had stored
        // it, with no file behind FILE_PATH unless the test writes one.
        ContentValues v = new ContentValues();
        v.put("USER_ID", 0);
        v.put("PRODUCT_ID", productId);
        v.put("STATUS", status);
        v.put("DOWNLOAD_ID", downloadId);
        // FILE_PATH follows the migrated naming, so product 105 maps to the file 0_105 in the
        // external Downloads directory.
        v.put("FILE_PATH", new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "0_" + productId).getPath());
        cr.insert(UserLibrary.buildUserLibraryItemsUri(), v);
    }

    /** A download the DownloadManager holds in the given state. */
    private long download(int status) {
        DownloadManager dm = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
        // Robolectric's DownloadManager only records the request and fetches nothing; the url just
        // has to parse.
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:18765/files/heart-sounds.mp3")));
        // The status is set on the recorded request, so the app's query sees the download in the
        // wanted state, such as STATUS_PAUSED for row 103.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(status);
        return id;
    }

    @Test
    public void startReconcilesTheLibraryWithTheDownloadManager() throws Exception {
        libraryRow(101, "DOWNLOAD_RUNNING", 9001);     // download gone: removed
        libraryRow(102, "DOWNLOAD_SUCCESSFUL", 9002);  // download gone: removed
        // Rows 103 to 105 point at real DownloadManager entries, and the app copies their states
        // into STATUS when it starts.
        libraryRow(103, "DOWNLOAD_RUNNING", download(DownloadManager.STATUS_PAUSED));
        libraryRow(104, "DOWNLOAD_RUNNING", download(DownloadManager.STATUS_FAILED));
        libraryRow(105, "DOWNLOAD_RUNNING", download(DownloadManager.STATUS_SUCCESSFUL));
        libraryRow(106, "DOWNLOAD_PENDING", 9006);     // not running: left as it is
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Row 105's file must exist with real content, because its successful download goes on to
        // processing, which reads the file.
        Files.copy(new File("stubs/api/data/files/heart-sounds.mp3").toPath(), new File(dir, "0_105").toPath());

        phone.launch();
        phone.runUntilIdle();

        // the successful download went on to processing, which completed it
        assertEquals(List.of("103|DOWNLOAD_PAUSED", "104|DOWNLOAD_FAILED", "105|COMPLETE", "106|DOWNLOAD_PENDING"),
                rows(UserLibrary.buildUserLibraryItemsUri(), "PRODUCT_ID", "STATUS"));
    }

    /**
     * Fires a navigation drawer item by its menu id, as a tap on it would, without opening the
     * drawer, then lets the work it queued run.
     */
    private void drawer(int item) {
        ((NavigationView) phone.current().findViewById(R.id.drawer_navigation)).getMenu().performIdentifierAction(item, 0);
        phone.runUntilIdle();
    }

    @Test
    public void restoringPurchasesAfterSignInMovesOrphanedRowsToTheUser() throws Exception {
        // Signed-out data: a completed library row and an entitlement, both under user 0, waiting
        // for a user to claim them.
        libraryRow(102, "COMPLETE", 0);
        ContentValues e = new ContentValues();
        e.put("PRODUCT_NAME", "reading-the-ecg");
        e.put("USER_ID", 0);
        cr.insert(Entitlements.buildEntitlementsUri(), e);
        phone.launch();
        phone.runUntilIdle();

        // Sign-in goes through the drawer, then the splash screen's sign-in button, then the form.
        // The credentials must match a user in the API's catalogue data, whose id the expected
        // rows show is 1.
        drawer(R.id.drawer_sign_in_item);
        phone.current().findViewById(R.id.splash_sign_in_button).performClick();
        phone.runUntilIdle();
        ((EditText) phone.current().findViewById(R.id.signInUsernameText)).setText("reader");
        ((EditText) phone.current().findViewById(R.id.signInPasswordText)).setText("secret1");
        phone.current().findViewById(R.id.signInBtn).performClick();
        phone.runUntilIdle();
        drawer(R.id.drawer_settings_item);
        ListView list = phone.current().findViewById(android.R.id.list);
        // The restore preference is found by its title rather than by its position in the settings
        // list.
        String restore = app.getString(R.string.pref_restore_purchases_title);
        for (int i = 0; i < list.getCount(); i++) {
            if (restore.equals(String.valueOf(((Preference) list.getItemAtPosition(i)).getTitle()))) {
                // Clicking the matching position runs the restore as a tap on that preference
                // would.
                list.performItemClick(null, i, i);
            }
        }
        phone.runUntilIdle();

        // Both rows now carry user 1 and none is left under user 0, so restore moves the orphaned
        // rows rather than copying them.
        assertEquals(List.of("1|102|COMPLETE"),
                rows(UserLibrary.buildUserLibraryItemsUri(), "USER_ID", "PRODUCT_ID", "STATUS"));
        assertEquals(List.of("1|reading-the-ecg"),
                rows(Entitlements.buildEntitlementsUri(), "USER_ID", "PRODUCT_NAME"));
    }
}
