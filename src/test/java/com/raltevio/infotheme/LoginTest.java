/*
 * Drives QR-code login end to end: each test writes a JSON payload through Host.scan into a
 * started MainActivity, then checks the dialog, snackbar text, stored tokens and the login state
 * that QrLoginSite records. A token the site accepts is typed in or already stored; the tests
 * cover a typed login, a stored token that skips the dialog and refreshes its timestamp, a changed
 * site token that removes the row, a wrong stored token that is removed before the dialog asks
 * again, error snackbars for the site's root path and for a stopped site, and a browser login that
 * stores its token without a site login. DbHelper is used both to set up rows and to inspect them
 * afterwards.
 */
package com.raltevio.infotheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltevio.infotheme.lib.AccessToken;
import com.raltevio.infotheme.lib.DbHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import qrsite.QrLoginSite;

/** Logins through a scanned QR code against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Built in the constructor with "right" as the token it accepts, and stopped after each test.
     */
    private final QrLoginSite site;
    private final String endpoint;
    /**
     * Each test instance starts its own activity, and the helper below uses that activity as its
     * Context.
     */
    private final MainActivity activity = Host.start().get();
    private final DbHelper db = new DbHelper(activity);

    public LoginTest() throws Exception {
        site = new QrLoginSite("right");
        endpoint = site.url(QrLoginSite.ENDPOINT);
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Every payload uses "browser" as user_act and "g1" as generation_id; the tests pass g1 to
     * isLoggedIn.
     */
    private static void scan(MainActivity activity, String siteUrl, String userLoggedIn) throws Exception {
        Host.scan(activity, new JSONObject().put("site_url", siteUrl).put("user_loggedin", userLoggedIn)
                .put("user_act", "browser").put("generation_id", "g1").toString());
    }

    /**
     * Fails the test unless the dialog is showing and its error text is visible, then returns that
     * view so its text can be checked.
     */
    private TextView dialogError() {
        TextView error = activity.dialog.findViewById(R.id.errorTextDialog);
        assertTrue(activity.dialog.isShowing());
        assertEquals(View.VISIBLE, error.getVisibility());
        return error;
    }

    @Test
    public void a_typedTokenLogsIn() throws Exception {
        scan(activity, endpoint, "no");
        // The button with the declineButton id is the one that sends the typed token.
        View send = activity.dialog.findViewById(R.id.declineButton);
        send.performClick();
        // Sending with an empty field shows a prompt and makes no login.
        assertEquals("Please Enter Access Token to Proceed.", dialogError().getText().toString());

        ((EditText) activity.dialog.findViewById(R.id.access_token)).setText("right");
        send.performClick();
        Host.awaitSnackbar(activity, "You Are LoggedIn Successfully!");
        // ifsiteExist finds the new row's id, and get reads back the typed token.
        assertEquals("right", db.get(db.ifsiteExist(endpoint)).getToken());
        assertTrue(site.isLoggedIn("g1"));
        // A typed login opens LoggedIn with already_logged set to "2".
        assertEquals("2", Host.started(activity, LoggedIn.class).getStringExtra("already_logged"));
    }

    @Test
    public void b_storedTokenLogsInWithoutDialog() throws Exception {
        AccessToken entry = db.get(db.insert(endpoint, "right"));
        // An old timestamp is set so the check below can show it was refreshed.
        entry.setTimestamp("long ago");
        db.update(entry);
        scan(activity, endpoint, "no");
        assertFalse(activity.dialog.isShowing());
        Host.awaitSnackbar(activity, "You Are LoggedIn Successfully!");
        // One row remains, so a stored login updates its existing row instead of adding one.
        assertEquals(1, db.getCount());
        assertNotEquals("long ago", db.getAll().get(0).getTimestamp());
        assertTrue(site.isLoggedIn("g1"));
        Host.started(activity, LoggedIn.class);
    }

    @Test
    public void c_changedTokenLogsOut() throws Exception {
        db.insert(endpoint, "right");
        // The site now expects "newer", so the stored "right" no longer matches.
        site.changeToken("newer");
        scan(activity, endpoint, "no");
        Host.awaitSnackbar(activity, "You Have Been Logged out, From Raltevio App Due to your site security changed");
        // The mismatched row is removed before the dialog reports the logout.
        assertEquals(0, db.getCount());
        assertEquals("You Have Been Logged out From Raltevio App", dialogError().getText().toString());
    }

    @Test
    public void d_wrongTokenIsDroppedAndTheDialogRetries() throws Exception {
        db.insert(endpoint, "wrong");
        scan(activity, endpoint, "no");
        Host.awaitSnackbar(activity, "Invalid Access Token, Please Retry!");
        // The rejected token's row is deleted, and the dialog reopens with the same message.
        assertEquals(0, db.getCount());
        assertEquals("Invalid Access Token, Please Retry!", dialogError().getText().toString());

        ((EditText) activity.dialog.findViewById(R.id.access_token)).setText("right");
        activity.dialog.findViewById(R.id.declineButton).performClick();
        Host.awaitSnackbar(activity, "You Are LoggedIn Successfully!");
        assertTrue(site.isLoggedIn("g1"));
    }

    @Test
    public void e_nonJsonAnswerAndUnreachableSite() throws Exception {
        // Pointing the stored site and the scan at the root path instead of the endpoint gives the
        // communication error.
        db.insert(site.url("/"), "right");
        scan(activity, site.url("/"), "no");
        Host.awaitSnackbar(activity, "Unable to Communicate With Host / Web Server, Please Contact Website Admin or visit www.qrlogin.example!");

        // A second activity scans the endpoint after the site is stopped, which gives the
        // unreachable-server message.
        MainActivity second = Host.start().get();
        db.insert(endpoint, "right");
        site.stop();
        scan(second, endpoint, "no");
        Host.awaitSnackbar(second, "Invalid QR Code / Unreachable Server / Localhost domain provided which is not supported!");
    }

    @Test
    public void f_browserLoginStoresItsTokenWithoutPost() throws Exception {
        // With user_loggedin set to "yes", "browser" is stored as the token, the site records no
        // login for g1, and LoggedIn gets already_logged "1".
        scan(activity, endpoint, "yes");
        assertEquals("browser", db.get(db.ifsiteExist(endpoint)).getToken());
        assertFalse(site.isLoggedIn("g1"));
        assertEquals("1", Host.started(activity, LoggedIn.class).getStringExtra("already_logged"));
    }
}
