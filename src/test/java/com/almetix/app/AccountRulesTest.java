/*
 * Robolectric tests of the input and data rules behind the account screens. Two tests build the
 * sign-in and sign-up activities, type into their fields, click submit, and read the field error
 * together with the fragment's in-flight flag, so a refused input must show its message and start
 * no request. One test checks DateValidator's due-date and birth-date ranges against dates counted
 * from today, and the last checks how App.applyAccountJson treats an error reply and an empty
 * account array.
 */
package com.almetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import com.almetix.app.app.App;
import com.almetix.app.util.DateValidator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /**
     * Reads the field's error as a String, giving null when the field shows no error.
     */
    private static String error(EditText field) {
        return field.getError() == null ? null : field.getError().toString();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void signInRefusesEmptyShortAndMalformedFields() {
        SocialMediaLoginActivity activity = Robolectric.buildActivity(SocialMediaLoginActivity.class).setup().get();
        LoginFragment fragment = (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        EditText username = (EditText) activity.findViewById(R.id.signinUsername);
        EditText password = (EditText) activity.findViewById(R.id.signinPassword);
        // Each row holds a username, a password, the field expected to show the error, and that
        // error's text; for example a four-letter username fails as too short, and an
        // address-shaped username passes so a three-letter password is the one refused.
        String[][] cases = {
                {"", "secret1", "username", text(R.string.error_field_empty)},
                {"anna", "secret1", "username", text(R.string.error_small_username)},
                {"an na lee", "secret1", "username", text(R.string.error_wrong_format)},
                {"annalee", "", "password", text(R.string.error_field_empty)},
                {"ann@example.com", "abc", "password", text(R.string.error_small_password)},
                {"annalee", "secret 1", "password", text(R.string.error_wrong_format)},
        };
        for (String[] c : cases) {
            username.setText(c[0]);
            password.setText(c[1]);
            // Cleared so that a password error left by an earlier row cannot satisfy a later row's
            // expectation.
            password.setError(null);
            activity.findViewById(R.id.signinBtn).performClick();
            assertEquals(c[0] + "/" + c[1], c[3], error(c[2].equals("username") ? username : password));
            // The flag staying false shows that no sign-in request was started for refused input.
            assertFalse("nothing sent", fragment.isSigningIn);
        }
    }

    @Test
    public void signUpRefusesMissingDateAndShortPhone() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocialSignUpActivity.class)
                .putExtra("facebookId", "fb-1").putExtra("facebookFirstName", "Ann").putExtra("facebookName", "Ann Lee");
        SocialSignUpActivity activity = Robolectric.buildActivity(SocialSignUpActivity.class, intent).setup().get();
        SocialSignUpFragment fragment = (SocialSignUpFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        EditText due = (EditText) activity.findViewById(R.id.editText_selected_due_date);
        EditText phone = (EditText) activity.findViewById(R.id.editText_phone);

        // With nothing entered, the due-date field is the one that reports the empty error.
        activity.findViewById(R.id.signUpBtn1).performClick();
        assertEquals(text(R.string.error_field_empty), error(due));

        // The date is day/month/year, the format the picker writes, so this is 1 May 2030; its
        // error clears and the four-digit phone is refused as too short.
        due.setText("1/5/2030");
        phone.setText("0712");
        activity.findViewById(R.id.signUpBtn1).performClick();
        assertNull(error(due));
        assertEquals(text(R.string.error_small_phone), error(phone));
        assertFalse("nothing sent", fragment.loading);
    }

    /**
     * Today moved by amount in the given Calendar field, formatted without leading zeros, for
     * example 2030-5-1.
     */
    private static String day(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return new SimpleDateFormat("yyyy-M-d", Locale.US).format(c.getTime());
    }

    @Test
    public void dueDateIsTodayToTenMonthsAheadAndBirthDateNotInTheFuture() throws Exception {
        DateValidator dates = new DateValidator();
        // A due date from today to nine months ahead passes, while yesterday and eleven months
        // ahead fail; a birth date may be today or in the past but not tomorrow.
        assertTrue(dates.isValidDueDate(day(Calendar.DATE, 0)));
        assertTrue(dates.isValidDueDate(day(Calendar.MONTH, 9)));
        assertFalse(dates.isValidDueDate(day(Calendar.DATE, -1)));
        assertFalse(dates.isValidDueDate(day(Calendar.MONTH, 11)));
        assertTrue(dates.isValidDob(day(Calendar.DATE, 0)));
        assertTrue(dates.isValidDob(day(Calendar.YEAR, -3)));
        assertFalse(dates.isValidDob(day(Calendar.DATE, 1)));
        // A day that does not exist must raise ParseException instead of rolling into March.
        try {
            dates.isValidDob("2024-2-30");
            throw new AssertionError("no such day");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void accountReplyWithErrorIsRefusedAndEmptyAccountKeepsProfile() throws Exception {
        App app = App.getInstance();
        app.fullName = "Ann Lee";

        // An error reply is refused, its error_code is kept, and the accountId in the same reply
        // is not taken.
        assertFalse(app.applyAccountJson(new JSONObject("{\"error\":true,\"error_code\":300,\"accountId\":9,\"accessToken\":\"t\"}")));
        assertEquals(300, app.errorCode);
        assertEquals(0, app.accountId);

        // An empty account array is still accepted: the id and token are taken and the full name
        // set before stays.
        assertTrue(app.applyAccountJson(new JSONObject("{\"error\":false,\"account\":[],\"accountId\":9,\"accessToken\":\"t9\"}")));
        assertEquals(9, app.accountId);
        assertEquals("t9", app.accessToken);
        assertEquals("Ann Lee", app.getFullName());
        // The id set by applyAccountJson must still be there after the session is loaded again.
        app.loadSession();
        assertEquals(9, app.accountId);
    }
}
