/*
 * Robolectric tests of what the detail's view action does after a download. Audio and packages are
 * handed to other apps through ACTION_VIEW intents, and an installed package is launched. Unknown
 * types, vanished items and encrypted items end in a dialog that closes OpenReaderActivity and
 * returns to the detail. Each test downloads through the Library helpers, then checks the intents
 * the phone sent to other apps, rows read back with stored(), or the latest AlertDialog. Some
 * tests queue AsyncTasks on a PausedExecutorService, so they can act while a load or a check is
 * still pending.
 */
package za.co.lannelor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import za.co.lannelor.R;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.stubs.api.StandInApi;
import za.co.lannelor.stubs.device.Phone;
import za.co.lannelor.util.EncryptionUtils;
import za.co.lannelor.util.LicenceKeyUtil;

/** Opening library items that are no EPUB or PDF from the detail's "view". */
@RunWith(RobolectricTestRunner.class)
public class OpenLibraryItemTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private StandInApi api;

    @Before
    public void startApi() {
        api = StandInApi.start();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    private LibraryItem stored(int productId) {
        // Reads back the first library row for a product id, whatever its user, through the
        // provider's own converter.
        try (Cursor c = resolver.query(LannelorContract.UserLibrary.buildUserLibraryItemsUri(), null,
                "PRODUCT_ID = ?", new String[]{String.valueOf(productId)}, null)) {
            // A missing row fails the test here instead of surfacing later as a null item.
            assertTrue(c.moveToFirst());
            return LannelorContract.UserLibrary.toLibraryItem(c);
        }
    }

    private static Intent lastOtherApp(Phone phone) {
        // The newest intent is the one the last tap sent. An empty list throws
        // IndexOutOfBoundsException rather than failing an assertion.
        List<Intent> intents = phone.otherAppIntents();
        return intents.get(intents.size() - 1);
    }

    /** Asserts the dialog's title and message, presses its button and checks the screen closed. */
    private static void dismissDialog(Phone phone, int title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        OpenReaderActivity screen = (OpenReaderActivity) phone.current();
        assertEquals(screen.getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // The neutral button is the one pressed here, and pressing it must finish
        // OpenReaderActivity and leave the detail in front.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        phone.runUntilIdle();
        assertTrue(screen.isFinishing());
        assertTrue(phone.current() instanceof ProductDetailActivity);
        // The reset keeps the next getLatestAlertDialog from finding this dialog again, which
        // tests that dismiss a second dialog rely on.
        ShadowAlertDialog.reset();
    }

    @Test
    public void audioGoesToSystemViewerWithItsType() {
        Phone phone = Library.launchAndOpen("Heart Sounds");
        Library.download(phone, "Heart Sounds");
        Library.tapAction(phone);

        Intent view = lastOtherApp(phone);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The type is the MIME type of the .mp3 download, and the data path is the stored file, so
        // the other app gets the downloaded copy of product 105.
        assertEquals("audio/mpeg", view.getType());
        assertEquals(stored(105).getFile().getPath(), view.getData().getPath());
        // Handing the item to another app leaves the user on the detail.
        assertTrue(phone.current() instanceof ProductDetailActivity);
    }

    @Test
    public void licenceRepliesThatComeBeforeTheItemLoadsAreLeftAlone() {
        Phone phone = Library.launchAndOpen("Heart Sounds");
        Library.download(phone, "Heart Sounds");
        // With AsyncTasks paused, OpenReaderActivity's item load stays queued, so the broadcasts
        // below arrive before the item is known.
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        Library.tapAction(phone);
        assertTrue(phone.current() instanceof OpenReaderActivity);

        // replies to an earlier request, for another product
        LocalBroadcastManager replies = LocalBroadcastManager.getInstance(phone.current());
        // These replies name product 103 and user 0, not the audio item 105 being opened, and they
        // must not raise a dialog.
        replies.sendBroadcast(new Intent("za.co.lannelor.clinicalteacher.key.request.failed")
                .putExtra("product_id", 103).putExtra("user_id", 0).putExtra("error_message", "refused"));
        replies.sendBroadcast(new Intent("za.co.lannelor.clinicalteacher.key.request.success")
                .putExtra("product_id", 103).putExtra("user_id", 0));
        phone.runUntilIdle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Releasing the load then opens the audio as usual, which shows the early replies changed
        // nothing.
        loads.runAll();
        phone.runUntilIdle();
        assertEquals("audio/mpeg", lastOtherApp(phone).getType());
    }

    @Test
    public void leavingAnAppsDetailBeforeItsInstallCheckEndsIsNoCrash() {
        Phone phone = Library.launchAndOpen("Dose Calculator");
        Library.download(phone, "Dose Calculator");
        phone.pressBack();
        PausedExecutorService checks = new PausedExecutorService();
        // From here AsyncTasks queue on checks, so the detail's load and its install check each
        // run only when runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(checks);
        Library.openDetail(phone, "Dose Calculator");
        // The first runAll completes the load, which queues the install check; until that runs,
        // the action button stays disabled.
        checks.runAll();
        phone.runUntilIdle();
        // loaded, its install check under way
        assertFalse(phone.current().findViewById(R.id.action_button).isEnabled());

        // Back closes the detail while its check is still queued. Running the check afterwards
        // must not touch the closed screen, and the user ends on BrowseActivity.
        phone.pressBack();
        checks.runAll();
        phone.runUntilIdle();
        assertTrue(phone.current() instanceof BrowseActivity);
    }

    @Test
    public void appIsInstalledThenLaunched() {
        Phone phone = Library.launchAndOpen("Dose Calculator");
        Library.download(phone, "Dose Calculator");
        Button action = phone.current().findViewById(R.id.action_button);
        // With no package recorded for the item, the button offers to install it.
        assertEquals(phone.current().getString(R.string.purchase_install_library), action.getText().toString());
        Library.tapAction(phone);

        Intent install = lastOtherApp(phone);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // An install hands the downloaded file to the system installer through ACTION_VIEW with
        // the Android package MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(stored(106).getFile().getPath(), install.getData().getPath());

        // The package is installed and the item names it, as processing records it from a real package
        ContentValues values = new ContentValues();
        values.put(LannelorContract.UserLibrary.PACKAGE_NAME, "com.example.dosecalc");
        // The item is updated by its row id, which stored(106) looks up.
        resolver.update(LannelorContract.UserLibrary.buildUserLibraryItemUri(stored(106).getId()), values, null, null);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.dosecalc";
        // ShadowPackageManager now reports the package as installed, and a main activity with a
        // MAIN/LAUNCHER filter lets the app resolve a launch intent for it.
        pm.installPackage(info);
        ComponentName main = new ComponentName("com.example.dosecalc", "com.example.dosecalc.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, filter);
        // Re-entering the detail makes it check the package again, which now switches the button
        // to view.
        phone.pressBack();
        Library.openDetail(phone, "Dose Calculator");
        action = phone.current().findViewById(R.id.action_button);
        assertEquals(phone.current().getString(R.string.purchase_view_library), action.getText().toString());
        Library.tapAction(phone);

        // View then starts the package's launcher activity by its component.
        assertEquals(main, lastOtherApp(phone).getComponent());
    }

    @Test
    public void unknownTypeOrMissingItemShowsUnableToOpen() {
        ContentValues unknown = new ContentValues();
        Phone phone = Library.launchAndOpen("Bedside Basics");
        // Product 101's document type becomes a value that neither a reader nor another app
        // handles.
        unknown.put(LannelorContract.Products.DOCUMENT_TYPE, "UNKNOWN");
        resolver.update(LannelorContract.Products.buildProductUri(101), unknown, null, null);
        Library.download(phone, "Bedside Basics");
        Library.tapAction(phone);
        String summary = phone.current().getString(R.string.alert_dialog_unable_to_open_item_summary);
        dismissDialog(phone, R.string.alert_dialog_unable_to_open_item, summary);

        // The item goes while its detail is shown
        resolver.delete(LannelorContract.UserLibrary.buildUserLibraryItemUri(stored(101).getId()), null, null);
        // The detail still shows the deleted item, so view must look the item up afresh and give
        // the same dialog.
        Library.tapAction(phone);
        dismissDialog(phone, R.string.alert_dialog_unable_to_open_item, summary);
    }

    @Test
    public void encryptedItemAsksLicenceServerAndShowsWhyItCannotOpen() {
        Phone phone = new Phone();
        phone.launch();
        phone.runUntilIdle();
        // The sign-in screen is started directly here, skipping the drawer.
        phone.current().startActivity(new Intent(phone.current(), SignInActivity.class));
        phone.runUntilIdle();
        ((EditText) phone.current().findViewById(R.id.signInUsernameText)).setText("reader");
        ((EditText) phone.current().findViewById(R.id.signInPasswordText)).setText("secret1");
        // Signing in makes the seeded user, id 1, the owner of later downloads, as the key lookup
        // below shows.
        Library.tap(phone, R.id.signInBtn);
        Library.openDetail(phone, "Ward Rounds Handbook");
        Library.download(phone, "Ward Rounds Handbook");
        // Processing marks product 103's download as encrypted, so view must get a licence key
        // before opening it.
        assertTrue(stored(103).isEncrypted());

        Library.tapAction(phone);
        // With no stored key, view asks the licence server. The API refuses every key request, so
        // the refusal message is shown and no key is saved for user 1 and product 103.
        dismissDialog(phone, R.string.alert_dialog_cannot_get_licence_key_title,
                phone.current().getString(R.string.drm_licence_refused));
        assertNull(LicenceKeyUtil.loadLicenceKeyByProductIdAndUserId(phone.current(), 1, 103));

        LicenceKey expired = new LicenceKey();
        expired.setUserId(1);
        expired.setProductId(103);
        expired.setLicenceKey("expired-test-key");
        // The key expired one day (86,400,000 ms) ago, so a stored but expired key gives the
        // expired message rather than the refusal.
        expired.setExpires(new Date(System.currentTimeMillis() - 86_400_000L));
        resolver.insert(LannelorContract.LicenceKeys.buildLicenceKeysUri(), LannelorContract.LicenceKeys.toValues(expired));
        Library.tapAction(phone);
        dismissDialog(phone, R.string.alert_dialog_cannot_get_licence_key_title,
                phone.current().getString(R.string.drm_licence_expired));
    }

    /** The stand-in serves no encrypted PDF: the rule processing applies to one. */
    @Test
    public void pdfWithEncryptEntryCountsAsEncrypted() throws Exception {
        // The file goes to the system temp directory, outside the app's storage, and is deleted
        // when the JVM exits.
        File pdf = File.createTempFile("encrypted", ".pdf");
        pdf.deleteOnExit();
        // A minimal PDF: a header, an unrelated /Encoding entry and a trailer holding /Encrypt,
        // which determineEncryption must report as encrypted for the PDF type.
        Files.write(pdf.toPath(), "%PDF-1.4\n/Encoding 1 0 R\ntrailer << /Root 2 0 R /Encrypt 3 0 R >>\n%%EOF\n"
                .getBytes(StandardCharsets.US_ASCII));
        assertTrue(EncryptionUtils.determineEncryption(RuntimeEnvironment.getApplication(), pdf, Product.DOCUMENT_TYPE.PDF));
    }
}
