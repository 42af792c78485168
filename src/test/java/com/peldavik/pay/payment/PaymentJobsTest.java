/*
 * Drives the payment activities and PeldaVikPaymentController under Robolectric against the
 * in-process PaymentServer, checking toasts, result codes, the licence file and the server's paid
 * totals. setUp points the JVM's HTTP proxy properties at a fresh server, so the app's plain-http
 * calls reach it whatever host they name, fixes the device's ANDROID_ID and deletes any old
 * licence. Reports and restores run off the main thread, so several tests poll up to 500 times at
 * 10 ms, about five seconds, before asserting.
 */
package com.peldavik.pay.payment;

import static android.os.Looper.getMainLooper;
import static com.peldavik.pay.payment.misc.Constants.LICENSE_FILE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;
import com.peldavik.pay.R;
import com.peldavik.pay.payment.util.Utils;
import com.peldavik.security.License;
import com.sun.net.httpserver.HttpServer;
import com.wanpu.pay.PayResultListener;

import example.payments.PaymentServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    private static final String USER = "device-1";

    private final File license = new File(LICENSE_FILE);
    private Application app;
    private SharedPreferences prefs;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // PAID is static and outlives each test, so it is cleared first or totals from an earlier
        // test would add in.
        PaymentServer.PAID.clear();
        // Port 0 lets the OS pick a free port; the real one is read back from getAddress for the
        // proxy port.
        server = PaymentServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        app = RuntimeEnvironment.getApplication();
        // The licence stub takes the user id from ANDROID_ID, so this value becomes the first
        // field of each licence line.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, USER);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The licence lives at one fixed path shared by all tests, so the tests that expect no
        // licence rely on this delete.
        license.delete();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void pointsDonationSpendsWholeHundreds() throws Exception {
        PeldaVikPaymentPointActivity activity =
                Robolectric.buildActivity(PeldaVikPaymentPointActivity.class).create().get();
        // the wall closed and the offers SDK's own answer is on its way; then it answers 250 points
        for (int i = 0; i < 500 && shadowOf(getMainLooper()).isIdle(); i++) Thread.sleep(10);
        activity.getUpdatePoints("points", 250);
        shadowOf(getMainLooper()).idle();

        // 250 points spend only whole hundreds, 200, and each hundred counts as 1.0, so the toast,
        // licence and server total all show 2.0.
        assertEquals(app.getString(R.string.spend_points_successful, 200, 2.0f),
                ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The licence line is "id package time price"; the time field is only checked to be
        // digits.
        assertTrue(License.readLincense(LICENSE_FILE, null)
                .matches(USER + " com.android.settings \\d+ 2\\.0"));
        // The report to the server runs on another thread, so the test polls PAID before reading
        // the total.
        for (int i = 0; i < 500 && !PaymentServer.PAID.containsKey(USER); i++) Thread.sleep(10);
        assertEquals("2.0", PaymentServer.PAID.get(USER)[0]);
    }

    @Test
    public void pointsUnderAHundredSpendNothing() throws Exception {
        PeldaVikPaymentPointActivity activity =
                Robolectric.buildActivity(PeldaVikPaymentPointActivity.class).create().get();
        // Nothing calls getUpdatePoints here, so the activity gets the stub's own answer from its
        // thread; idling the looper each pass lets that posted answer run.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.spend_points_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(license.exists());
    }

    @Test
    public void payPalDonationCountsSixTimesThePrice() throws Exception {
        PeldaVikPaymentRequestActivity activity = Robolectric.buildActivity(
                PeldaVikPaymentRequestActivity.class, new Intent()
                .putExtra("packagename", "com.android.settings").putExtra("channel", "paypal")
                .putExtra("description", "A donation").putExtra("price", "1.5")
                .putExtra("type", "donation")).create().get();
        assertEquals("Loading…",
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // getNextStartedService and getNextStartedActivityForResult each pop the oldest recorded
        // intent, so these read the first service and the first activity that create started.
        assertEquals(PayPalService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        Intent payPal = shadowOf(activity).getNextStartedActivityForResult().intent;
        PayPalPayment payment = payPal.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        assertEquals("1.5", payment.toJSONObject().getString("amount"));

        // PayPal answers paid
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class
                .getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
        // The confirmation is built by reflection, with its declared constructor opened by
        // setAccessible; the proof of payment is left null.
        confirmation.setAccessible(true);
        shadowOf(activity).receiveResult(payPal, Activity.RESULT_OK, new Intent().putExtra(
                PaymentActivity.EXTRA_RESULT_CONFIRMATION,
                confirmation.newInstance("mock", payment, null)));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // A price of 1.5 ends as 9.0 in the licence and on the server, since a PayPal donation
        // counts six times its price: 1.5 × 6 = 9.0.
        assertTrue(License.readLincense(LICENSE_FILE, null).endsWith(" 9.0"));
        for (int i = 0; i < 500 && !PaymentServer.PAID.containsKey(USER); i++) Thread.sleep(10);
        assertEquals("9.0", PaymentServer.PAID.get(USER)[0]);
    }

    @Test
    public void aliPayWritesTheLicenceOnlyWhenPaid() throws Exception {
        PeldaVikPaymentRequestActivity activity = Robolectric.buildActivity(
                PeldaVikPaymentRequestActivity.class, new Intent()
                .putExtra("packagename", "com.android.settings").putExtra("channel", "alipay")
                .putExtra("name", "Donation").putExtra("price", "3")
                .putExtra("type", "donation")).create().get();
        // PayConnect posts its unpaid answer to the main looper, so idling delivers it, and the
        // activity finishes with no licence written.
        shadowOf(getMainLooper()).idle(); // the pay SDK answers unpaid
        assertTrue(activity.isFinishing());
        assertFalse(license.exists());

        // the pay SDK answers paid
        PayResultListener listener = ReflectionHelpers.getField(activity, "mPayResultListener");
        // The listener and order id are read from the activity's private fields, so the paid
        // answer carries the same order; result 0 means paid, and an amount of 3 gives 3.0 in the
        // licence.
        listener.onPayFinish(activity, ReflectionHelpers.getField(activity, "mOrderId"),
                0, "paid", 1, 3f, "Donation");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(License.readLincense(LICENSE_FILE, null)
                .matches(USER + " com.android.settings \\d+ 3\\.0"));
    }

    @Test
    public void requestWithoutExtrasFinishes() {
        assertTrue(Robolectric.buildActivity(PeldaVikPaymentRequestActivity.class, new Intent())
                .create().get().isFinishing());
    }

    @Test
    public void restoreWritesThePaidTotal() throws Exception {
        // The order string is "orderId,userId,productId,status,amount,payTime", encrypted as the
        // app sends it; reporting it first gives the server a total of 2.0 for USER to restore.
        PeldaVikPaymentController.reportPayment(
                Utils.genEncryptInfo("1," + USER + ",99,0,2.0,1700000000"), prefs);
        for (int i = 0; i < 500 && !PaymentServer.PAID.containsKey(USER); i++) Thread.sleep(10);
        PeldaVikPaymentRestoreActivity activity =
                Robolectric.buildActivity(PeldaVikPaymentRestoreActivity.class).create().get();
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) Thread.sleep(10);

        assertEquals(200, shadowOf(activity).getResultCode());
        // The licence time is the server's pay time in seconds times 1000, so 1700000000 gives
        // 1700000000000.
        assertEquals(USER + " com.android.settings 1700000000000 2.0",
                License.readLincense(LICENSE_FILE, null));
    }

    @Test
    public void restoreGives500WhenTheAnswerIsNotJson() throws Exception {
        // A second server answers every path with 200 and the body "oops"; moving the proxy port
        // to it makes restore read a body that is not JSON.
        HttpServer notJson = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notJson.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("oops".getBytes());
            exchange.close();
        });
        notJson.start();
        System.setProperty("http.proxyPort", String.valueOf(notJson.getAddress().getPort()));
        PeldaVikPaymentRestoreActivity activity =
                Robolectric.buildActivity(PeldaVikPaymentRestoreActivity.class).create().get();
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) Thread.sleep(10);
        // This server is stopped here, because tearDown only stops the shared one.
        notJson.stop(0);

        assertEquals(500, shadowOf(activity).getResultCode());
        assertFalse(license.exists());
    }

    @Test
    public void failedReportIsKeptUntilItSucceeds() throws Exception {
        String order = Utils.genEncryptInfo("7," + USER + ",8,0,1.0,1700000000");
        System.setProperty("http.proxyPort", "1"); // nothing answers
        PeldaVikPaymentController.reportPayment(order, prefs);
        for (int i = 0; i < 500 && !prefs.contains("PAYMENT_REPORT_ERROR"); i++) Thread.sleep(10);
        // The failed order is kept, as the same encrypted string, in a one-element string set in
        // the shared preferences.
        assertEquals(Collections.singleton(order), prefs.getStringSet("PAYMENT_REPORT_ERROR", null));

        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // With the server reachable again, reporting the same order removes the saved key once it
        // succeeds, and the server's total becomes 1.0.
        PeldaVikPaymentController.reportPayment(order, prefs);
        for (int i = 0; i < 500 && prefs.contains("PAYMENT_REPORT_ERROR"); i++) Thread.sleep(10);
        assertFalse(prefs.contains("PAYMENT_REPORT_ERROR"));
        assertEquals("1.0", PaymentServer.PAID.get(USER)[0]);
    }

    @Test
    public void donationAddsOnlyToTheSameUsersLicenceOfThePackage() throws Exception {
        // A licence for the same user and package gets the new amount added; any other licence is
        // replaced. So com.other 1.0 is replaced by settings 2.0, 3.0 adds to 5.0, and another
        // user's 4.0 replaces it with 4.0.
        PeldaVikPaymentController.genLicenseFile(app, 1f, USER, "donation", "point", "com.other");
        String settings = "com.android.settings";
        PeldaVikPaymentController.genLicenseFile(app, 2f, USER, "donation", "point", settings);
        assertTrue(License.readLincense(LICENSE_FILE, null).endsWith(" 2.0"));
        PeldaVikPaymentController.genLicenseFile(app, 3f, USER, "donation", "point", settings);
        assertTrue(License.readLincense(LICENSE_FILE, null).endsWith(" 5.0"));
        PeldaVikPaymentController.genLicenseFile(app, 4f, "someone-else", "donation", "point", settings);
        assertTrue(License.readLincense(LICENSE_FILE, null).endsWith(" 4.0"));
    }
}
