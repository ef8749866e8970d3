/*
 * Drives each account job through the app's own screens the way a user would. Every test starts
 * from a fresh StandInApi and a Phone that is already launched and idle, opens a screen from the
 * library's navigation drawer, fills in fields, clicks buttons and lets queued work run before it
 * asserts. The small helpers find views on whichever activity is current, so each one must be
 * called after the navigation that brings the right screen to the front. Results are read from the
 * latest toast, the latest showing alert dialog, the drawer menu, the app's settings and
 * preferences, and the content provider's users and entitlements tables.
 */
package za.co.lannelor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import za.co.lannelor.BuildConfig;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.OneAnswerServer;
import za.co.lannelor.R;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.stubs.api.StandInApi;
import za.co.lannelor.stubs.device.Phone;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.ForgotPasswordActivity;
import za.co.lannelor.ui.RedeemVoucherActivity;
import za.co.lannelor.ui.RegisterActivity;
import za.co.lannelor.ui.SignInActivity;
import za.co.lannelor.util.AccountUtils;

/**
 * Accounts, vouchers and settings: each job started from the launcher's drawer, against
 * the stand-in API (seeded user reader / secret1, voucher FREEBOOK granting the paid EPUB).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Display title of the paid product. detailAction finds its row by this exact text, so it must
     * match the name in the catalogue.
     */
    private static final String PAID = "Clinical Pharmacology Notes";

    private StandInApi api;
    private Phone phone;

    /**
     * Runs before every test, so each test begins on the library screen with no signed-in state of
     * its own yet.
     */
    @Before
    public void launch() {
        api = StandInApi.start();
        phone = new Phone();
        phone.launch();
        phone.runUntilIdle();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /**
     * Fires a drawer menu item by its id as if it were tapped, then waits for the screen change
     * and any work that change starts.
     */
    private void drawer(int item) {
        NavigationView nav = phone.current().findViewById(R.id.drawer_navigation);
        nav.getMenu().performIdentifierAction(item, 0);
        phone.runUntilIdle();
    }

    /**
     * findItem must find the item or this throws, so the method reports whether a menu item is
     * shown, not whether it exists.
     */
    private boolean inDrawer(int item) {
        NavigationView nav = phone.current().findViewById(R.id.drawer_navigation);
        return nav.getMenu().findItem(item).isVisible();
    }

    /**
     * Casts to TextView, so it also reads buttons and other TextView subclasses on the current
     * screen.
     */
    private String shown(int id) {
        return ((TextView) phone.current().findViewById(id)).getText().toString();
    }

    /**
     * Sets the text without waiting; the click that follows submits it.
     */
    private void type(int id, String text) {
        ((EditText) phone.current().findViewById(id)).setText(text);
    }

    /**
     * Clicks and then waits until idle, so any request the click starts, and the screen it leads
     * to, are finished before the next step reads the current activity.
     */
    private void click(int id) {
        phone.current().findViewById(id).performClick();
        phone.runUntilIdle();
    }

    /**
     * Goes from the library through the drawer's sign-in item and the next screen's sign-in button
     * before filling in the form. The final click waits for the request to finish.
     */
    private void signIn(String username, String password) {
        drawer(R.id.drawer_sign_in_item);
        click(R.id.splash_sign_in_button);
        type(R.id.signInUsernameText, username);
        type(R.id.signInPasswordText, password);
        click(R.id.signInBtn);
    }

    /**
     * Returns null when there is no alert dialog or the latest one is closed, so a dismissed
     * earlier dialog does not count as a current message. assertNull on the result therefore means
     * that no dialog is showing.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    /**
     * Returns the text of the most recent toast shown during the test. Callers assert right after
     * the action that should show a toast, because an older toast still counts as the latest until
     * a new one appears.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** On the library, signed in as the user: the drawer shows them and offers the voucher, not sign in. */
    private void assertSignedInAt(String username, String email) {
        // Checks both the screen and the drawer header. The header must name the user, so a
        // session that started without refreshing the drawer fails here.
        assertTrue(phone.current() instanceof BrowseActivity);
        assertEquals(username, shown(R.id.profile_name_text));
        assertEquals(email, shown(R.id.profile_email_text));
        assertTrue(inDrawer(R.id.drawer_voucher_item));
        assertFalse(inDrawer(R.id.drawer_sign_in_item));
        // the first-time load ran for this user: its sync time is in the user's own preferences
        assertTrue(LannelorApplication.instance().getPreferences()
                .getLong(LannelorApplication.PREF_KEY_LAST_TIME_FULL_DATA_SYNC, 0) > 0);
        // Looks the user up by USERNAME in the provider's users table and checks the saved email.
        // A sign-in that set credentials but never stored the user fails at this point.
        try (Cursor saved = RuntimeEnvironment.getApplication().getContentResolver().query(
                LannelorContract.Users.buildUsersUri(), null, "USERNAME = ?", new String[]{username}, null)) {
            assertTrue(saved.moveToFirst());
            assertEquals(email, saved.getString(saved.getColumnIndex("EMAIL")));
        }
    }

    /**
     * Settings is a framework PreferenceFragment placed in content_frame of the screen that the
     * drawer opens; the cast fails if a different fragment is there.
     */
    private PreferenceFragment openSettings() {
        drawer(R.id.drawer_settings_item);
        return (PreferenceFragment) phone.current().getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Preference keys are string resources, so the id is turned into its text before the lookup.
     * findPreference returns null for a preference that has been removed from the screen, and the
     * settings test relies on that.
     */
    private static Preference pref(PreferenceFragment settings, int key) {
        return settings.findPreference(settings.getString(key));
    }

    /** Taps the preference's row in the settings list. */
    private void tap(PreferenceFragment settings, int key) {
        // The preference is matched to its adapter row by identity and clicked through the
        // ListView's item-click path, as a tap would be. If no row matches, nothing is clicked and
        // only the wait runs.
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref(settings, key)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        phone.runUntilIdle();
    }

    /** Opens the product's detail from the library list; the detail's action button text. */
    private String detailAction(String title) {
        // Only the list's attached children are searched, so the product must be visible without
        // scrolling, and every matching row is clicked. The button text is read before pressing
        // back, so the library is current again for the next step.
        RecyclerView list = phone.current().findViewById(R.id.list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Phone.texts(list.getChildAt(i)).contains(title)) {
                list.getChildAt(i).performClick();
            }
        }
        phone.runUntilIdle();
        String action = shown(R.id.action_button);
        phone.pressBack();
        return action;
    }

    @Test
    public void signInStartsTheSessionAndShowsTheUserInTheDrawer() {
        // The drawer offers sign in at the start, which shows that the test begins signed out.
        assertTrue(inDrawer(R.id.drawer_sign_in_item));
        signIn("reader", "secret1");

        assertTrue(AccountUtils.getAuthCredentials().isAuthenticated());
        // The settings hold the signed-in user's id, here 1. The entitlement query in
        // voucherEntitlesItsPaidProduct uses the same id.
        assertEquals(1, LannelorApplication.instance().getSettings().getInt(LannelorApplication.SETTING_KEY_USER_ID, 0));
        assertSignedInAt("reader", "reader@example.com");
        // the password went in the request's body, out of the server's access log
        assertFalse(api.accessLog().toString().contains("secret1"));
    }

    @Test
    public void signInRefusesEmptyFieldsAndAWrongPassword() {
        // A wrong password reaches the server and is refused with a dialog. The empty-field checks
        // that follow are refused with toasts instead, and the screen stays on sign in throughout.
        signIn("reader", "wrong");
        assertEquals("Your username or password is incorrect.", dialogMessage());

        // These fields are typed on the same sign-in screen that the failed attempt left current.
        type(R.id.signInUsernameText, "");
        click(R.id.signInBtn);
        assertEquals("Please enter your username", toast());
        type(R.id.signInUsernameText, "reader");
        type(R.id.signInPasswordText, "");
        click(R.id.signInBtn);
        assertEquals("Please enter your password", toast());
        assertTrue(phone.current() instanceof SignInActivity);
        assertFalse(AccountUtils.getAuthCredentials().isAuthenticated());
    }

    private void register(String first, String last, String email, String username, String password) {
        type(R.id.registerFirstNameText, first);
        type(R.id.registerLastNameText, last);
        type(R.id.registerEmailText, email);
        type(R.id.registerUsernameText, username);
        type(R.id.registerPasswordText, password);
        click(R.id.registerCreateAccountButton);
    }

    @Test
    public void registerCreatesTheUserAndSignsIn() {
        drawer(R.id.drawer_sign_in_item);
        click(R.id.splash_register_button);
        register("Nomsa", "Khumalo", "nomsa@example.com", "nomsa_k", "secret22");

        // showedToast searches every toast shown during the test, not only the latest one.
        assertTrue(ShadowToast.showedToast("Your account has been created."));
        assertTrue(AccountUtils.getAuthCredentials().isAuthenticated());
        assertSignedInAt("nomsa_k", "nomsa@example.com");
        assertFalse(api.accessLog().toString().contains("secret22"));
    }

    @Test
    public void registerRefusesEachCheckAndATakenUsername() {
        drawer(R.id.drawer_sign_in_item);
        click(R.id.splash_register_button);
        // each case spoils one field of a valid form: {field, value, toast}
        String[][] cases = {
                {"0", "", "Invalid First name!"},
                {"1", "", "Invalid Last name!"},
                {"2", "", "Invalid Email!"},
                {"4", "abc", "Password must be 5 to 25 characters long"},
                {"4", "secret 22", "Password may only contain letters, digits, _ and -"},
                {"3", "nk", "Username must be 5 to 25 characters long"},
                {"3", "nomsa k", "Username may only contain letters, digits, _ and -"},
        };
        // Each pass starts from a valid form, spoils one field by its index (0 first name, 1 last
        // name, 2 email, 3 username, 4 password) and expects that field's toast with no dialog,
        // which means the form was refused locally and not by a server refusal dialog. For
        // example, the case {"4", "abc"} sets the password to three characters and expects the
        // length toast.
        for (String[] c : cases) {
            String[] form = {"Nomsa", "Khumalo", "n@example.com", "nomsa_k", "secret22"};
            form[Integer.parseInt(c[0])] = c[1];
            register(form[0], form[1], form[2], form[3], form[4]);
            assertEquals(c[2], toast());
            assertNull(c[2], dialogMessage());
        }

        // A valid form whose username already belongs to the seeded user is refused by the server
        // with a dialog. The user stays on the register screen and stays signed out.
        register("Nomsa", "Khumalo", "n@example.com", "reader", "secret22");
        assertEquals("Your account could not be created. The username or email may already be in use.",
                dialogMessage());
        assertTrue(phone.current() instanceof RegisterActivity);
        assertFalse(AccountUtils.getAuthCredentials().isAuthenticated());
    }

    /** From the library's drawer: sign in, then "Forgot password?". */
    private void openForgotPassword() {
        drawer(R.id.drawer_sign_in_item);
        click(R.id.splash_sign_in_button);
        click(R.id.signInForgotPasswordBtn);
    }

    @Test
    public void forgotPasswordSendsANewOneAndGoesOnToSignIn() {
        // Goes through the sign-in screen, so after the reset the app returns to that screen
        // rather than to the library.
        openForgotPassword();
        type(R.id.forgotPasswordEmailText, "reader@example.com");
        click(R.id.btnForgotPasswordReset);

        assertEquals("A new password has been sent to your email address.", toast());
        assertTrue(phone.current() instanceof SignInActivity);
    }

    @Test
    public void forgotPasswordRefusesAnEmptyOrUnknownEmail() {
        openForgotPassword();
        // Clicking with the email left empty is refused with a toast before any request is made.
        click(R.id.btnForgotPasswordReset);
        assertEquals("Please enter a valid Email", toast());

        type(R.id.forgotPasswordEmailText, "nobody@example.com");
        click(R.id.btnForgotPasswordReset);
        assertEquals("A new password could not be sent. Check the email address and try again.", dialogMessage());
        assertTrue(phone.current() instanceof ForgotPasswordActivity);
    }

    @Test
    public void signOutClosesTheSessionAndOffersSignInAgain() {
        signIn("reader", "secret1");
        PreferenceFragment settings = openSettings();
        // The signed-out user's preferences file is named by formatting the settings name with
        // user id 0. It is cleared first, so the last-sync time checked at the end can only have
        // come from the load that runs after sign out.
        SharedPreferences signedOut = RuntimeEnvironment.getApplication()
                .getSharedPreferences(String.format(LannelorApplication.SETTINGS_KEY_USER, 0), Context.MODE_PRIVATE);
        signedOut.edit().clear().commit();
        tap(settings, R.string.pref_sign_out_key);
        // The neutral button of the confirmation dialog confirms sign out. The wait after the
        // click lets the sign-out and the reload finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        phone.runUntilIdle();

        assertFalse(AccountUtils.getAuthCredentials().isAuthenticated());
        // Sign out removes the user-id key altogether rather than setting it to another value.
        assertFalse(LannelorApplication.instance().getSettings().contains(LannelorApplication.SETTING_KEY_USER_ID));
        assertTrue(phone.current() instanceof BrowseActivity);
        assertTrue(inDrawer(R.id.drawer_sign_in_item));
        assertFalse(inDrawer(R.id.drawer_voucher_item));
        assertEquals("Not signed in", shown(R.id.profile_name_text));
        // the load ran again, now for the signed-out user
        assertTrue(signedOut.getLong(LannelorApplication.PREF_KEY_LAST_TIME_FULL_DATA_SYNC, 0) > 0);
    }

    @Test
    public void voucherEntitlesItsPaidProduct() {
        signIn("reader", "secret1");
        // Before the voucher is redeemed, the paid product's detail offers to buy it.
        assertEquals("Buy", detailAction(PAID));
        drawer(R.id.drawer_voucher_item);
        type(R.id.redeemVoucherCodeText, "FREEBOOK");
        click(R.id.redeemVoucherButton);

        assertEquals("Voucher redeemed. The title will appear in your library.", toast());
        assertTrue(phone.current() instanceof BrowseActivity);
        // Entitlements are keyed by user id and product name, not by display title. Exactly one
        // row must exist, so a redeem that wrote the entitlement twice also fails.
        try (Cursor entitled = RuntimeEnvironment.getApplication().getContentResolver().query(
                LannelorContract.Entitlements.buildEntitlementsUri(), null, "USER_ID = ? AND PRODUCT_NAME = ?",
                new String[]{"1", "clinical-pharmacology-notes"}, null)) {
            assertEquals(1, entitled.getCount());
        }
        // Once the user is entitled, the same detail offers to add the product to the library
        // instead of buying it.
        assertEquals("Add to library", detailAction(PAID));
    }

    @Test
    public void voucherRefusesAnEmptyOrInvalidCode() throws Exception {
        signIn("reader", "secret1");
        drawer(R.id.drawer_voucher_item);
        // An empty code is refused by the screen with a toast before any request is made.
        click(R.id.redeemVoucherButton);
        assertEquals("Please enter a valid voucher code", toast());

        type(R.id.redeemVoucherCodeText, "NOPE");
        click(R.id.redeemVoucherButton);
        assertEquals("The voucher code NOPE is not valid.", dialogMessage());
        assertTrue(phone.current() instanceof RedeemVoucherActivity);

        // a refusal that gives no message gets the screen's own, and the request ends without a crash
        List<Throwable> crashes = new ArrayList<>();
        // A crash on a background thread would not fail the test by itself, so uncaught exceptions
        // are collected here and asserted to be empty.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        // The API is stopped while OneAnswerServer is open. The handler is reset in finally, so it
        // is reset even if the click throws.
        api.stop();
        try (OneAnswerServer server = new OneAnswerServer("{\"valid\":false}")) {
            click(R.id.redeemVoucherButton);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        // A new instance is started so that the @After hook has a running API to stop.
        api = StandInApi.start();
        assertEquals(List.of(), crashes);
        assertEquals("The voucher could not be redeemed. Please try again.", dialogMessage());
    }

    /**
     * Taps the screen's send button and turns the phone while the request is under way: the request
     * and its progress dialog go with the old screen, and the new one stays, with nothing shown.
     */
    private void turnWhileSending(int button) {
        // The paused executor keeps the AsyncTask queued, so the activity is recreated before the
        // request runs. runAll finishes the request only after the old screen is gone.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        Activity sending = phone.current();
        sending.findViewById(button).performClick();
        assertNotNull(dialogMessage()); // its progress dialog
        // Recreating the activity is how a configuration change such as turning the phone is
        // simulated. The progress dialog must close together with the old screen.
        sending.recreate();
        phone.runUntilIdle();
        assertNull(dialogMessage());

        requests.runAll();
        phone.runUntilIdle();
        // The current screen is a new instance of the same class, so the finished request neither
        // moved to another screen nor left a dialog open.
        assertTrue(phone.current() != sending && phone.current().getClass() == sending.getClass());
        assertNull(dialogMessage());
    }

    @Test
    public void turningThePhoneEndsAForgotPasswordRequest() {
        // Fills in a valid email first, so the request that is left running is a real reset rather
        // than an empty-field refusal.
        openForgotPassword();
        type(R.id.forgotPasswordEmailText, "reader@example.com");
        turnWhileSending(R.id.btnForgotPasswordReset);
    }

    @Test
    public void turningThePhoneEndsAVoucherRequest() {
        signIn("reader", "secret1");
        drawer(R.id.drawer_voucher_item);
        type(R.id.redeemVoucherCodeText, "FREEBOOK");
        turnWhileSending(R.id.redeemVoucherButton);
    }

    @Test
    public void settingsShowTheAccountPartOnlyWhenSignedIn() {
        PreferenceFragment settings = openSettings();
        // While signed out, the account preferences are removed from the screen, so findPreference
        // returns null for them.
        assertNull(pref(settings, R.string.pref_sign_out_key));
        assertNull(pref(settings, R.string.pref_account_manage_key));
        // The version row's summary is the build's version name.
        assertEquals(BuildConfig.VERSION_NAME, pref(settings, R.string.pref_app_version_key).getSummary());
        phone.pressBack();

        signIn("reader", "secret1");
        settings = openSettings();
        // After sign in, the sign-out preference is present and can be tapped.
        assertTrue(pref(settings, R.string.pref_sign_out_key).isEnabled());
        // ACCOUNT_MANAGEMENT_URL is empty
        assertFalse(pref(settings, R.string.pref_account_manage_key).isEnabled());
    }

    @Test
    public void aNewStartRestoresTheRememberedUser() {
        signIn("reader", "secret1");
        // The token is kept before the restart so it can be compared with the one the new
        // application restores.
        String token = AccountUtils.getAuthCredentials().getAuthToken();

        // the process starts again: a new application object, created as the system creates it
        LannelorApplication restarted = new LannelorApplication();
        // Calls the framework's hidden Application.attach with the test application's base
        // context, as the system does before onCreate, so the new object reads the same stored
        // preferences.
        ReflectionHelpers.callInstanceMethod(Application.class, restarted, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        restarted.onCreate();

        AuthCredentials user = LannelorApplication.instance().getAuthCredentials();
        // After onCreate, the new object is the one that instance() returns, and it restores the
        // remembered credentials from storage with the same token and no new sign-in.
        assertTrue(LannelorApplication.instance() == restarted && user.isAuthenticated());
        assertEquals(token, user.getAuthToken());
        assertEquals("reader@example.com", user.getEmail());
        // A new Phone launches the app again on top of the restarted application.
        phone = new Phone();
        phone.launch();
        phone.runUntilIdle();
        assertSignedInAt("reader", "reader@example.com");
    }
}
