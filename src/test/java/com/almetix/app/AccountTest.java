/*
 * End-to-end Robolectric tests of the account flows, each driven from the app's screens against
 * the API server that startServers launches once for the class. The helpers chain together:
 * signUpElsewhere creates an account by posting straight to the server, signInScreen opens the
 * sign-in screen from the main screen, typeAndSignIn fills it in and waits for the request to end,
 * and opened takes the next activity the app started and builds it. Names carry a numeric suffix
 * from unique so tests sharing the server don't collide on accounts. turnedWhileBusy, offline and
 * leftWhileSending cover recreation, an unreachable server and destroyed screens while a request
 * is running.
 */
package com.almetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.almetix.app.app.App;
import com.facebook.Profile;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import standin.ApiServer;

/** The account jobs, each from the app's start, against the API and Facebook stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Runs once before all tests in the class, so every test shares one server and the accounts
     * already made on it.
     */
    @BeforeClass
    public static void startServers() {
        ApiServer.start();
    }

    /**
     * The last nine decimal digits of System.nanoTime, zero-padded; for example 12345678901234
     * gives 678901234 and 42 gives 000000042.
     */
    static String unique() {
        return String.format("%09d", System.nanoTime() % 1000000000L);
    }

    /** Makes an account with the stand-in's own sign-up method, as another device would. */
    static void signUpElsewhere(String username, String password, String email, String phone) throws Exception {
        // Posts the form directly to the server's sign-up endpoint, so the app's own sign-up
        // screen is not involved in creating the account.
        HttpsURLConnection c = (HttpsURLConnection) new URL(
                "https://service.example/api/v1.4.1/method/account.signUp.inc.php").openConnection();
        c.setReadTimeout(20000);
        c.setDoOutput(true);
        // Only the email is URL-encoded; the other values go in raw, so callers pass letters and
        // digits only, as the generated names and phones are.
        c.getOutputStream().write(("username=" + username + "&fullname=" + username + "&password=" + password
                + "&email=" + URLEncoder.encode(email, "UTF-8") + "&phone=" + phone).getBytes("UTF-8"));
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            // Reads the whole reply one byte at a time until end of stream.
            for (int b; (b = in.read()) >= 0; ) reply.write(b);
        }
        // The reply itself is the assertion message, so a refused sign-up shows the server's
        // answer.
        assertTrue(reply.toString("UTF-8"), reply.toString("UTF-8").contains("\"error\":false"));
    }

    /** Waits for the screen the app starts next and starts it as Android would. */
    static <T extends Activity> T opened(Class<T> type) throws Exception {
        // Peeking leaves the intent in place; getNextStartedActivity below consumes it, so the
        // next call of opened sees the activity started after this one.
        Wait.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails when the app started a different screen than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the app's own intent, so its extras reach the new activity as they would on a
        // device.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** From the app's start: the drawer header's "Login or sign up" opens the sign-in screen. */
    static SocialMediaLoginActivity signInScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_login_or_sign_up).performClick();
        return opened(SocialMediaLoginActivity.class);
    }

    static void typeAndSignIn(SocialMediaLoginActivity login, String username, String password) throws Exception {
        LoginFragment fragment = (LoginFragment) login.getSupportFragmentManager().findFragmentById(R.id.container_body);
        ((EditText) login.findViewById(R.id.signinUsername)).setText(username);
        ((EditText) login.findViewById(R.id.signinPassword)).setText(password);
        login.findViewById(R.id.signinBtn).performClick();
        // Waiting for the fragment's in-flight flag to drop means the toast or the next started
        // activity is already in place when the caller checks it.
        Wait.until(() -> !fragment.isSigningIn);
    }

    /** Signs in from the app's start and returns the main screen the app opens then. */
    static MainActivity signIn(String username, String password) throws Exception {
        typeAndSignIn(signInScreen(), username, password);
        return opened(MainActivity.class);
    }

    @Test
    public void signInShowsTheSignedInHeader() throws Exception {
        String name = "ann" + unique();
        // Empty email and phone are enough for a username sign-in.
        signUpElsewhere(name, "secret1", "", "");
        MainActivity main = signIn(name, "secret1");

        // After sign-in the top part of the drawer header shows and the bottom part is hidden, the
        // reverse of what logOutRowSignsOut expects after signing out.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_drawer_header_top).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_drawer_header_bottom).getVisibility());
        assertEquals(name, ((TextView) main.findViewById(R.id.userFullname)).getText().toString());
        // The photo saved as the local copy is the loaded one (48 pixels wide), not the placeholder.
        Wait.until(() -> !App.getInstance().loadLocalPhoto().isEmpty());
        assertEquals(48, App.loadProfileBitmap(App.getInstance().loadLocalPhoto()).getWidth());
    }

    @Test
    public void signInRefusesAWrongPasswordAndABlockedAccount() throws Exception {
        String name = "bob" + unique();
        signUpElsewhere(name, "secret1", "", "");
        SocialMediaLoginActivity login = signInScreen();

        // A wrong password leaves the user on the same screen with the error_signin toast.
        typeAndSignIn(login, name, "secret2");
        assertEquals(text(R.string.error_signin), ShadowToast.getTextOfLatestToast());

        // The server answers this username as blocked: the app shows the blocked toast, keeps
        // accountId at 0 and starts no screen.
        typeAndSignIn(login, "blockeduser", "secret1");
        assertEquals(text(R.string.msg_account_blocked), ShadowToast.getTextOfLatestToast());
        assertEquals(0, App.getInstance().accountId);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void facebookSignUpThenFacebookSignIn() throws Exception {
        String id = unique();
        SocialMediaLoginActivity login = signInScreen();
        // The current Profile is what the facebookLogin button signs in with; a new profile id
        // leads to the sign-up screen.
        Profile.setCurrentProfile(new Profile("fb" + id, "Cleo", "Cleo Park", "cleo" + id + "@example.com"));
        login.findViewById(R.id.facebookLogin).performClick();

        SocialSignUpActivity signUp = opened(SocialSignUpActivity.class);
        // The picture URI at 200 by 200 must arrive as the photoUrl extra and later be the stored
        // low photo URL.
        String picture = Profile.getCurrentProfile().getProfilePictureUri(200, 200).toString();
        assertEquals(picture, signUp.getIntent().getStringExtra("photoUrl"));
        assertEquals("Hello, Cleo", ((TextView) signUp.findViewById(R.id.fbFirstName)).getText().toString());
        // Choosing the no answer shows the layout_set_lmp_date row and hides the due-date row,
        // leaving that row's space in place.
        signUp.findViewById(R.id.radioButtonNo).performClick();
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.layout_set_lmp_date).getVisibility());
        assertEquals(View.INVISIBLE, signUp.findViewById(R.id.layout_set_due_date).getVisibility());

        // Clicking the date field opens a DatePickerDialog; month 4 is May since Calendar months
        // start at 0, so picking day 17 two years back shows as 17/5/year.
        signUp.findViewById(R.id.editText_selected_child_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        int year = Calendar.getInstance().get(Calendar.YEAR) - 2;
        picker.updateDate(year, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the positive button posted, including the update of the
        // date field.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("17/5/" + year, ((EditText) signUp.findViewById(R.id.editText_selected_child_date)).getText().toString());

        ((EditText) signUp.findViewById(R.id.editText_phone)).setText("07" + id);
        signUp.findViewById(R.id.signUpBtn1).performClick();
        opened(MainActivity.class);
        // The unique id is inside the profile id, the email and the phone, so no log line may
        // contain it.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains(id));
        assertEquals("Cleo Park", App.getInstance().getFullName());
        assertEquals(picture, App.getInstance().getLowPhotoUrl());
        long accountId = App.getInstance().accountId;

        App.getInstance().logoutAccount();
        login = signInScreen();
        // The second sign-in uses the same profile id without an email and must return the same
        // account id.
        Profile.setCurrentProfile(new Profile("fb" + id, "Cleo", "Cleo Park", null));
        login.findViewById(R.id.facebookLogin).performClick();
        opened(MainActivity.class);
        assertEquals(accountId, App.getInstance().accountId);
    }

    @Test
    public void signUpShowsTakenLoginEmailAndPhone() throws Exception {
        String id = unique();
        // Takes the login, email and phone that the sign-up below will try.
        signUpElsewhere("dan" + id, "secret1", "dan" + id + "@example.com", "07" + id);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocialSignUpActivity.class)
                .putExtra("facebookId", "fb" + id).putExtra("facebookFirstName", "Dan")
                .putExtra("facebookName", "Dan Moe").putExtra("facebookEmail", "dan" + id + "@example.com");
        SocialSignUpActivity screen = Robolectric.buildActivity(SocialSignUpActivity.class, intent).setup().get();
        SocialSignUpFragment fragment = (SocialSignUpFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container_body);
        EditText phone = (EditText) screen.findViewById(R.id.editText_phone);
        phone.setText("07" + id);
        // The phone field shows the taken error after the server answers, before any submit.
        Wait.until(() -> phone.getError() != null);
        assertEquals(text(R.string.error_phone_taken), phone.getError().toString());
        ((EditText) screen.findViewById(R.id.editText_selected_due_date)).setText("1/9/2030");

        // Each submit fixes one conflict so the next shows up; the toasts confirm the login is
        // reported first, then the email, then the phone.
        fragment.username = "dan" + id;
        screen.findViewById(R.id.signUpBtn1).performClick();
        Wait.until(() -> !fragment.loading);
        assertEquals(text(R.string.error_login_taken), ShadowToast.getTextOfLatestToast());
        fragment.username = "dana" + id;
        screen.findViewById(R.id.signUpBtn1).performClick();
        Wait.until(() -> !fragment.loading);
        assertEquals(text(R.string.error_email_taken), ShadowToast.getTextOfLatestToast());
        fragment.email = "dana" + id + "@example.com";
        screen.findViewById(R.id.signUpBtn1).performClick();
        Wait.until(() -> !fragment.loading);
        assertEquals(text(R.string.error_phone_taken), ShadowToast.getTextOfLatestToast());
        // None of the three refused submits created a session.
        assertEquals(0, App.getInstance().accountId);
    }

    @Test
    public void forgotPasswordShowsTheServersMessage() throws Exception {
        String id = unique();
        signUpElsewhere("eve" + id, "secret1", "eve" + id + "@example.com", "");
        signInScreen().findViewById(R.id.forgotPassword).performClick();
        PasswordRecoveryActivity screen = opened(PasswordRecoveryActivity.class);
        EditText email = (EditText) screen.findViewById(R.id.email);

        // An unknown address shows the error on the field and keeps the screen open.
        email.setText("nobody" + id + "@example.com");
        screen.findViewById(R.id.send).performClick();
        Wait.until(() -> email.getError() != null);
        assertEquals(text(R.string.error_email_unknown), email.getError().toString());

        email.setText("eve" + id + "@example.com");
        screen.findViewById(R.id.send).performClick();
        // A known address closes the screen, and the toast carries the server's message with the
        // address in it.
        Wait.until(screen::isFinishing);
        assertEquals("We have sent a link to reset your password to eve" + id + "@example.com",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutRowSignsOut() throws Exception {
        String name = "fay" + unique();
        signUpElsewhere(name, "secret1", "", "");
        MainActivity main = signIn(name, "secret1");

        // Drawer row 11 is the one that signs out; accountId returns to 0 and the header flips
        // back.
        MainActivityTest.tapDrawerRow(main, 11);
        assertEquals(0, App.getInstance().accountId);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_drawer_header_bottom).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_drawer_header_top).getVisibility());
    }

    @Test
    public void changePasswordThenOnlyTheNewOneSignsIn() throws Exception {
        String name = "gus" + unique();
        signUpElsewhere(name, "secret1", "", "");
        MainActivity main = signIn(name, "secret1");
        MainActivityTest.tapDrawerRow(main, 9);
        ChangePasswordActivity screen = opened(ChangePasswordActivity.class);
        ChangePasswordFragment fragment = (ChangePasswordFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container_body);
        EditText current = (EditText) screen.findViewById(R.id.currentPassword);
        EditText next = (EditText) screen.findViewById(R.id.newPassword);

        // A wrong current password gets the error_password toast and leaves the screen open for
        // another try.
        current.setText("secret9");
        next.setText("better2");
        shadowOf(screen).clickMenuItem(R.id.action_set_password);
        Wait.until(() -> !fragment.requestInFlight);
        assertEquals(text(R.string.error_password), ShadowToast.getTextOfLatestToast());

        current.setText("secret1");
        shadowOf(screen).clickMenuItem(R.id.action_set_password);
        Wait.until(screen::isFinishing);
        assertEquals(text(R.string.msg_password_changed), ShadowToast.getTextOfLatestToast());

        // After the change the old password is refused and only the new one opens the main screen.
        App.getInstance().logoutAccount();
        SocialMediaLoginActivity login = signInScreen();
        typeAndSignIn(login, name, "secret1");
        assertEquals(text(R.string.error_signin), ShadowToast.getTextOfLatestToast());
        typeAndSignIn(login, name, "better2");
        opened(MainActivity.class);
    }

    @Test
    public void privacySwitchesSaveAndShowTheServersValue() throws Exception {
        String name = "hal" + unique();
        signUpElsewhere(name, "secret1", "", "");
        MainActivity main = signIn(name, "secret1");
        MainActivityTest.tapDrawerRow(main, 8);
        PrivacySettingsActivity screen = opened(PrivacySettingsActivity.class);
        PrivacySettingsFragment fragment = (PrivacySettingsFragment) screen.getFragmentManager().findFragmentById(R.id.container_body);
        // Idling lets the fragment finish building its preference list before the list view is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());

        // Every switch starts on; each click saves the change, and the loop waits for that save
        // before checking that the switch turned off.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SwitchPreference pref = (SwitchPreference) list.getAdapter().getItem(i);
            assertTrue(pref.getKey(), pref.isChecked());
            list.performItemClick(null, i, i);
            Wait.until(() -> !fragment.loading);
            assertFalse(pref.getKey(), pref.isChecked());
        }

        // Signing in again reloads the values from the server, so 0 in all three shows the server
        // kept each change.
        App.getInstance().logoutAccount();
        signIn(name, "secret1");
        assertEquals(0, App.getInstance().allowComments);
        assertEquals(0, App.getInstance().allowPhotosComments);
        assertEquals(0, App.getInstance().allowMessages);
    }

    @Test
    public void contactUsSendsATicketAndCloses() throws Exception {
        // The contact screen needs no sign-in.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.tapDrawerRow(main, 7);
        ContactUsActivity screen = opened(ContactUsActivity.class);
        ((EditText) screen.findViewById(R.id.email)).setText("ida@example.com");
        ((EditText) screen.findViewById(R.id.subject)).setText("Hello");

        // The empty detail is caught on the screen itself: error_field_empty, no request, screen
        // stays.
        screen.findViewById(R.id.send).performClick();
        assertEquals(text(R.string.error_field_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.detail)).setText("How do I change my due date?");
        ContactUsFragment fragment = (ContactUsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container_body);
        ((EditText) screen.findViewById(R.id.subject)).setText("  "); // the server refuses a blank subject
        // A blank subject passes the screen's own empty check, so the refusal comes back from the
        // server as error_data_loading.
        screen.findViewById(R.id.send).performClick();
        Wait.until(() -> !fragment.sending);
        assertEquals(text(R.string.error_data_loading), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.subject)).setText("Hello");
        screen.findViewById(R.id.send).performClick();
        Wait.until(screen::isFinishing);
        assertEquals(text(R.string.msg_ticket_send_success), ShadowToast.getTextOfLatestToast());
    }

    /** Starts a screen's request and turns the screen while it runs; the progress shown then belongs to the new screen. */
    static <T extends Activity> T turnedWhileBusy(ActivityController<T> screen, Runnable start, Callable<Boolean> busy) throws Exception {
        // start must set the busy flag before returning, which the next assertion checks.
        start.run();
        assertTrue(busy.call());
        // recreate destroys the screen and builds a new instance while the request begun by the
        // old one is still running.
        T turned = screen.recreate().get();
        Wait.until(() -> !busy.call());
        // The latest dialog's base context must be the new activity, so the progress dialog was
        // shown again on the recreated screen.
        assertSame(turned, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        return turned;
    }

    @Test
    public void screensTurnedDuringARequestShowItOnTheNewScreen() throws Exception {
        ActivityController<SocialMediaLoginActivity> login = Robolectric.buildActivity(SocialMediaLoginActivity.class).setup();
        LoginFragment signIn = (LoginFragment) login.get().getSupportFragmentManager().findFragmentById(R.id.container_body);
        ((EditText) login.get().findViewById(R.id.signinUsername)).setText("nobody" + unique());
        ((EditText) login.get().findViewById(R.id.signinPassword)).setText("secret1");
        // Any reply will do here, since the test is about where the progress dialog ends up.
        turnedWhileBusy(login, login.get().findViewById(R.id.signinBtn)::performClick, () -> signIn.isSigningIn);

        ActivityController<ChangePasswordActivity> change = Robolectric.buildActivity(ChangePasswordActivity.class).setup();
        ChangePasswordFragment password = (ChangePasswordFragment) change.get().getSupportFragmentManager().findFragmentById(R.id.container_body);
        ((EditText) change.get().findViewById(R.id.currentPassword)).setText("secret1");
        ((EditText) change.get().findViewById(R.id.newPassword)).setText("better2");
        turnedWhileBusy(change, () -> shadowOf(change.get()).clickMenuItem(R.id.action_set_password), () -> password.requestInFlight);

        ActivityController<ContactUsActivity> contact = Robolectric.buildActivity(ContactUsActivity.class).setup();
        ContactUsFragment ticket = (ContactUsFragment) contact.get().getSupportFragmentManager().findFragmentById(R.id.container_body);
        for (int id : new int[] {R.id.email, R.id.subject, R.id.detail}) ((EditText) contact.get().findViewById(id)).setText("ida@example.com");
        // Every field holds the same address text; the recreated screen must still finish once the
        // ticket is sent.
        assertTrue(turnedWhileBusy(contact, contact.get().findViewById(R.id.send)::performClick, () -> ticket.sending).isFinishing());

        ActivityController<PrivacySettingsActivity> privacy = Robolectric.buildActivity(PrivacySettingsActivity.class).setup();
        PrivacySettingsFragment settings = (PrivacySettingsFragment) privacy.get().getFragmentManager().findFragmentById(R.id.container_body);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        // Toggling the first switch starts a save that runs across the recreation.
        turnedWhileBusy(privacy, () -> list.performItemClick(null, 0, 0), () -> settings.loading);

        String id = unique();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocialSignUpActivity.class)
                .putExtra("facebookId", "fb" + id).putExtra("facebookFirstName", "Jo").putExtra("facebookName", "Jo Ek");
        ActivityController<SocialSignUpActivity> signUp = Robolectric.buildActivity(SocialSignUpActivity.class, intent).setup();
        SocialSignUpFragment fragment = (SocialSignUpFragment) signUp.get().getSupportFragmentManager().findFragmentById(R.id.container_body);
        signUp.get().findViewById(R.id.editText_selected_due_date).performClick();
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MONTH, 3);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A date three months ahead lies inside the due-date range DateValidator accepts.
        picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) signUp.get().findViewById(R.id.editText_phone)).setText("07" + id);
        turnedWhileBusy(signUp, signUp.get().findViewById(R.id.signUpBtn1)::performClick, () -> fragment.loading);
        // The picked date must survive recreation in the fragment's fields, with the month
        // zero-based as Calendar gives it; for example 17 August is stored as month 7.
        assertEquals(due.get(Calendar.YEAR) + "-" + due.get(Calendar.MONTH) + "-" + due.get(Calendar.DAY_OF_MONTH),
                fragment.dueYear + "-" + fragment.dueMonth + "-" + fragment.dueDay);
    }

    /** Runs with the API server unreachable: no TLS connection is trusted. */
    static void offline(Callable<Void> steps) throws Exception {
        // Kept so the finally block can put it back.
        SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext none = SSLContext.getInstance("TLS", "SunJSSE");
        none.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(none.getSocketFactory());
        try {
            steps.call();
        } finally {
            // Restored even when steps throw, so later tests reach the server again.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls);
        }
    }

    /** Sends a ticket and leaves the screen before the reply comes. */
    static void leftWhileSending() throws Exception {
        ActivityController<ContactUsActivity> contact = Robolectric.buildActivity(ContactUsActivity.class).setup();
        ContactUsFragment ticket = (ContactUsFragment) contact.get().getSupportFragmentManager().findFragmentById(R.id.container_body);
        for (int id : new int[] {R.id.email, R.id.subject, R.id.detail}) ((EditText) contact.get().findViewById(id)).setText("ida@example.com");
        contact.get().findViewById(R.id.send).performClick();
        // The screen is destroyed right after the click, so the reply arrives with no screen to
        // show it on.
        contact.pause().stop().destroy();
        // The test passes if the flag clears without a crash.
        Wait.until(() -> !ticket.sending);
    }

    @Test
    public void screensLeftBeforeTheReplyTakeItQuietly() throws Exception {
        // Run once with the server reachable and once without, so both a success reply and a
        // failure arrive after the screen is gone.
        leftWhileSending();
        offline(() -> {
            leftWhileSending();
            ActivityController<PrivacySettingsActivity> privacy = Robolectric.buildActivity(PrivacySettingsActivity.class).setup();
            PrivacySettingsFragment settings = (PrivacySettingsFragment) privacy.get().getFragmentManager().findFragmentById(R.id.container_body);
            shadowOf(Looper.getMainLooper()).idle();
            ((ListView) settings.getView().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
            privacy.pause().stop().destroy();
            Wait.until(() -> !settings.loading);
            return null;
        });
    }

    /** The geocoder finds Stockholm wherever the phone is. */
    @Implements(Geocoder.class)
    public static class StockholmGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Only the locality is set, which is all the location screen reads back here.
            Address address = new Address(Locale.ENGLISH);
            address.setLocality("Stockholm");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = StockholmGeocoder.class)
    public void locationSettingsReturnUpdatesTheLocation() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.tapDrawerRow(main, 10);
        LocationActivity screen = opened(LocationActivity.class);
        // The button must open the system location settings, checked through the intent's action.
        screen.findViewById(R.id.openSettings).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // There the user turns location on.
        LocationManager locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // Turning the network provider on stands for what the user does in the settings screen.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(59.33);
        fix.setLongitude(18.07);
        // This fix comes before the screen gets its result; the second one after receiveResult is
        // the one the listener registered on return can receive.
        shadowOf(locations).simulateLocation(fix);

        // The settings screen returns RESULT_CANCELED, and the location screen still reacts by
        // looking for a location.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The listener is removed after the first fix it takes, the latitude is stored, the
        // locality comes from the geocoder, and the screen closes with RESULT_OK.
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertEquals(59.33, App.getInstance().getLatitude(), 1e-9);
        assertEquals("Stockholm", App.getInstance().getLocality());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void advertiseRowShowsItsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.tapDrawerRow(main, 6);
        // The advertise page's root view is itself the TextView holding the text.
        View page = main.getSupportFragmentManager().findFragmentById(R.id.container_body).getView();
        assertEquals(text(R.string.advertise_text), ((TextView) page).getText().toString());
    }

    @Test
    public void secondLaunchIsStillSignedInAndAuthorized() throws Exception {
        String name = "ivy" + unique();
        signUpElsewhere(name, "secret1", "", "");
        signIn(name, "secret1");
        long accountId = App.getInstance().accountId;

        // A second launch: a new App object starts on the same stored settings.
        App second = new App();
        // attachBaseContext is protected, so it is called through reflection with the running
        // application's base context, giving the new App the same stored settings.
        ReflectionHelpers.callInstanceMethod(second, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        second.onCreate();
        // onCreate makes the new object the instance App.getInstance returns.
        assertEquals(second, App.getInstance());
        assertEquals(accountId, second.accountId);
        // Only the account id comes back at launch; the full name is empty until it is loaded
        // again.
        assertEquals("", second.getFullName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The header shows the signed-in state from the stored id alone, and the name arrives
        // later, which the wait below checks.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_drawer_header_top).getVisibility());
        Wait.until(() -> second.getFullName().equals(name));
    }
}
