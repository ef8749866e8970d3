/*
 * Drives the library download flow end to end under Robolectric. Each test launches the app on a
 * Phone against a fresh StandInApi, taps TITLE's row into its detail screen and presses the action
 * button. It then checks three things together: the detail's progress views and action text, the
 * user library rows read back through the content provider, and the toasts or notifications
 * posted. holdDownloads and failDownloads are set before the action so a test can catch the
 * download mid-way or after failure. Every UI step ends in runUntilIdle so services and broadcasts
 * have finished before anything is asserted.
 */
package za.co.lannelor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import za.co.lannelor.R;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.UserLibraryFileService;
import za.co.lannelor.stubs.api.StandInApi;
import za.co.lannelor.stubs.device.Phone;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.DownloadsActivity;
import za.co.lannelor.ui.OpenReaderActivity;
import za.co.lannelor.ui.ProductDetailActivity;

/**
 * Downloads and the library's files: each job started from the detail screen, the
 * drawer or a notification, with the phone completing DownloadManager requests.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryDownloadsTest {

    /** An EPUB with META-INF/encryption.xml, free, product id 103. */
    private static final String TITLE = "Ward Rounds Handbook";
    /**
     * Must be the id of the product titled TITLE: rows() filters by this id, while every tap finds
     * the row by title.
     */
    private static final int PRODUCT_ID = 103;

    private final Context app = RuntimeEnvironment.getApplication();
    private StandInApi api;
    private Phone phone;

    @Before
    public void start() {
        // Started for every test and stopped in stopApi, so no API state carries over between
        // tests.
        api = StandInApi.start();
        phone = new Phone();
        phone.launch();
        // Lets the launch settle so the first list holds its rows before addToLibrary looks for
        // TITLE.
        phone.runUntilIdle();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** Taps the product in the current list, then its detail's action button ("add to library"). */
    private Activity addToLibrary() {
        // Precondition: the current screen lists TITLE and the product is not yet in the library,
        // or the action button would not read "Add to library".
        tapRow(TITLE);
        Activity detail = phone.current();
        assertEquals("Add to library", text(R.id.action_button));
        click(R.id.action_button);
        return detail;
    }

    private void tapRow(String label) {
        // Only the children currently laid out are searched, not every adapter position, so a row
        // scrolled off screen fails with the AssertionError below.
        RecyclerView list = phone.current().findViewById(R.id.list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Phone.texts(list.getChildAt(i)).contains(label)) {
                list.getChildAt(i).performClick();
                phone.runUntilIdle();
                return;
            }
        }
        throw new AssertionError(label + " not in " + phone.screen());
    }

    private void click(int id) {
        // performClick fires the listener even on a hidden view, so visibility is asserted first;
        // a hidden button then fails the test instead of acting unseen.
        assertTrue("shown: " + id, shown(id));
        phone.current().findViewById(id).performClick();
        phone.runUntilIdle();
    }

    private void drawer(int item) {
        NavigationView drawer = phone.current().findViewById(R.id.drawer_navigation);
        // Runs the menu item's action directly, without opening the drawer.
        drawer.getMenu().performIdentifierAction(item, 0);
        phone.runUntilIdle();
    }

    private String text(int id) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) phone.current().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return phone.current().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The user's library rows for the product. */
    private List<LibraryItem> rows() {
        List<LibraryItem> items = new ArrayList<>();
        // All rows for the product are returned, not just the first, so tests can assert there is
        // exactly one row and no duplicate.
        try (Cursor c = app.getContentResolver().query(LannelorContract.UserLibrary.buildUserLibraryItemsUri(),
                null, "PRODUCT_ID = ?", new String[]{String.valueOf(PRODUCT_ID)}, null)) {
            while (c.moveToNext()) {
                items.add(LannelorContract.UserLibrary.toLibraryItem(c));
            }
        }
        return items;
    }

    @Test
    public void addToLibraryDownloadsProcessesAndListsTheItem() throws Exception {
        // While downloads are held the request stays unfinished, so the progress card and its
        // cancel button can be inspected.
        phone.holdDownloads(true);
        addToLibrary();
        assertTrue(shown(R.id.progress_layout));
        assertTrue(shown(R.id.download_progress_cancel));
        assertEquals("Preparing download…", text(R.id.download_progress_text1));

        // Releasing the hold and running until idle lets the download finish and the item be
        // processed into COMPLETE.
        phone.holdDownloads(false);
        phone.runUntilIdle();

        LibraryItem item = rows().get(0);
        assertEquals(LibraryItem.STATUS.COMPLETE, item.getStatus());
        // True here because the product's EPUB contains META-INF/encryption.xml.
        assertTrue("encryption.xml found", item.isEncrypted());
        assertTrue(item.getFile().length() > 0);
        assertEquals("A new item has been added to your library", ShadowToast.getTextOfLatestToast());
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Exactly one notification: the completion notice, whose content intent is sent below.
        assertEquals(1, posted.size());
        assertEquals(TITLE, shadowOf(posted.get(0)).getContentTitle().toString());
        assertFalse(shown(R.id.progress_layout));
        assertEquals("Open", text(R.id.action_button));

        // Back from the detail to the list screen, whose drawer opens the reading list that must
        // now include TITLE.
        phone.pressBack();
        drawer(R.id.drawer_reading_item);
        assertEquals("Reading list", phone.current().getTitle().toString());
        assertTrue(phone.screen(), Phone.texts(phone.current().findViewById(R.id.list_view)).contains(TITLE));

        // Tapping "Download complete": the library, then the detail, which opens the item (its
        // licence is refused here); Back leads to the detail, then the library.
        posted.get(0).contentIntent.send();
        phone.runUntilIdle();
        assertTrue(phone.screen(), phone.current() instanceof OpenReaderActivity);
        phone.pressBack();
        assertTrue(phone.screen(), phone.current() instanceof ProductDetailActivity);
        assertEquals(TITLE, text(R.id.product_title));
        phone.pressBack();
        assertTrue(phone.screen(), phone.current() instanceof BrowseActivity);
    }

    @Test
    public void detailShowsTheDownloadsProgress() {
        phone.holdDownloads(true);
        addToLibrary();

        // At 50 percent the first line shows bytes received over the total and the second shows
        // the percentage.
        phone.downloadsPartWay(50);
        assertEquals("1.4 kB / 2.9 kB", text(R.id.download_progress_text1));
        assertEquals("50%", text(R.id.download_progress_text2));
        phone.downloadsPartWay(100);
        // Once all bytes are in, the card says it is completing and hides cancel, so a finished
        // transfer cannot be cancelled.
        assertEquals("Completing download…", text(R.id.download_progress_text1));
        assertFalse(shown(R.id.download_progress_cancel));

        phone.holdDownloads(false);
        phone.runUntilIdle();
        assertFalse(shown(R.id.progress_layout));
        assertEquals("Open", text(R.id.action_button));
    }

    @Test
    public void failedDownloadShowsFailedCardAndToast() {
        // Failing the request leaves the library row in place with DOWNLOAD_FAILED instead of
        // deleting it, which is what makes restart possible.
        phone.failDownloads(true);
        addToLibrary();

        assertEquals(LibraryItem.STATUS.DOWNLOAD_FAILED, rows().get(0).getStatus());
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.progress_layout));
        assertEquals("Download failed", text(R.id.download_progress_text1));
        assertTrue(shown(R.id.download_progress_restart));
        assertFalse(shown(R.id.action_button));
    }

    @Test
    public void restartAfterFailureDownloadsAgain() {
        phone.failDownloads(true);
        addToLibrary();
        // Kept so the test can show that restart enqueues a new request and does not reuse the
        // failed one.
        long failedDownload = rows().get(0).getDownloadId();
        // Turned off before restart, or the new request would fail as well.
        phone.failDownloads(false);

        click(R.id.download_progress_restart);

        List<LibraryItem> rows = rows();
        // Restart reuses the same library row rather than adding a second one.
        assertEquals(1, rows.size());
        assertEquals(LibraryItem.STATUS.COMPLETE, rows.get(0).getStatus());
        assertTrue(rows.get(0).getDownloadId() != failedDownload);
        assertEquals("Open", text(R.id.action_button));
    }

    @Test
    public void cancelRemovesDownloadFileAndRow() {
        phone.holdDownloads(true);
        addToLibrary();
        // Read before cancelling, because afterwards the row is gone but its file and download id
        // are still needed for the checks.
        LibraryItem item = rows().get(0);

        click(R.id.download_progress_cancel);

        assertTrue(rows().isEmpty());
        assertFalse(item.getFile().exists());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Querying by the old id must return no rows, showing that cancel also removed the request
        // from DownloadManager.
        try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(item.getDownloadId()))) {
            assertEquals(0, c.getCount());
        }
        assertFalse(shown(R.id.progress_layout));
        assertEquals("Add to library", text(R.id.action_button));
    }

    @Test
    public void removeAsksThenDeletesFileAndRow() {
        // Downloads are not held, so the item completes during addToLibrary and the remove menu
        // item is visible.
        addToLibrary();
        LibraryItem item = rows().get(0);
        Toolbar bar = phone.current().findViewById(R.id.app_bar);
        assertTrue(bar.getMenu().findItem(R.id.action_remove_library_item).isVisible());

        bar.getMenu().performIdentifierAction(R.id.action_remove_library_item, 0);
        phone.runUntilIdle();
        // The remove action only asks; the row stays until the dialog's positive button is
        // pressed.
        assertEquals("asked, not yet removed", 1, rows().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.runUntilIdle();

        assertTrue(rows().isEmpty());
        assertFalse(item.getFile().exists());
        assertEquals("An item has been removed from your library", ShadowToast.getTextOfLatestToast());
        assertEquals("Add to library", text(R.id.action_button));
    }

    @Test
    public void downloadQueueListsFailedItemAndOpensItsDetail() {
        phone.failDownloads(true);
        addToLibrary();
        // Back leaves the detail before the drawer opens the downloads screen.
        phone.pressBack();

        drawer(R.id.drawer_download_items);
        assertTrue(phone.current() instanceof DownloadsActivity);
        List<String> listed = Phone.texts(phone.current().findViewById(R.id.list_view));
        // The failed item is listed together with its status text.
        assertTrue(listed.toString(), listed.contains(TITLE) && listed.contains("Download failed"));

        tapRow(TITLE);
        assertTrue(phone.current() instanceof ProductDetailActivity);
        assertEquals(TITLE, text(R.id.product_title));
    }

    @Test
    public void notificationClickOpensDetailOrLibrary() {
        phone.holdDownloads(true);
        addToLibrary();
        phone.pressBack();

        // A click carrying the row's download id opens that product's detail, while an id with no
        // row (999) falls back to BrowseActivity.
        clickDownloadNotification(rows().get(0).getDownloadId());
        assertTrue(phone.current() instanceof ProductDetailActivity);
        assertEquals(TITLE, text(R.id.product_title));

        clickDownloadNotification(999);
        assertTrue(phone.current() instanceof BrowseActivity);
    }

    /** What the download manager sends when the user taps a running download's notification. */
    private void clickDownloadNotification(long downloadId) {
        // setPackage limits delivery to this app's receivers.
        Intent click = new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).setPackage(app.getPackageName());
        // The ids go in a long array, the same shape DownloadManager uses for this extra.
        click.putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[]{downloadId});
        app.sendBroadcast(click);
        phone.runUntilIdle();
    }

    @Test
    public void fileServiceRefusalsBroadcastError() {
        List<String> errors = new ArrayList<>();
        // Registered before any service start so that no error is missed; errors collects the
        // messages in arrival order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(UserLibraryFileService.EXTRA_ERROR_MESSAGE));
            }
        }, new IntentFilter(UserLibraryFileService.ERROR));
        phone.holdDownloads(true);
        // Trace: a null action gives "Require an intent action."; download 999 gives "Could not
        // find product item"; the first download 103 succeeds and sends nothing; the second is
        // refused as already in the library; process, delete and cancel for 101, which has no row,
        // each give the not-found message. That is six errors from seven requests.
        String[][] requests = {{null, "103"}, {"download", "999"}, {"download", "103"}, {"download", "103"},
                {"process", "101"}, {"delete", "101"}, {"cancel_download", "101"}};
        for (String[] r : requests) {
            app.startService(new Intent(app, UserLibraryFileService.class)
                    .putExtra("action", r[0]).putExtra("product_id", Integer.parseInt(r[1])));
        }
        // A single runUntilIdle after all seven starts; the list comparison depends on the errors
        // arriving in start order.
        phone.runUntilIdle();

        String notFound = "The item could not be found";
        assertEquals(List.of("Require an intent action.", "Could not find product item",
                "This item is already in your library", notFound, notFound, notFound), errors);
        // Only the first download of 103 created a row; the held download keeps it in place.
        assertEquals(1, rows().size());
    }
}
