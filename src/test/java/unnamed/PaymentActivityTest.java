/*
 * Drives PaymentActivity under Robolectric against a local PaymentGateway server started afresh
 * for each test. The PostingWebView shadow records the URL and body given to postUrl instead of
 * loading them. A test can then send that body to the server with a real HTTP POST and hand the
 * reply page to the HTMLOUT bridge itself, as onPageFinished would. startGateway must run before
 * any submit, since it points the gateway.address property at the server's port. Results are read
 * from the Intent the activity sets before finishing: a status text plus parallel arrays of
 * response keys and values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import gateway.PaymentGateway;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaymentActivityTest.PostingWebView.class)
public class PaymentActivityTest {
	/**
	 * Must match both the key the server signs with and the merchantKey extra, so signatures made
	 * here, by the server and by the activity agree.
	 */
	private static final String KEY = "merchant-secret";

	/**
	 * Replaces WebView.postUrl with a recorder; url stays null until a submit gets past every form
	 * check, and each call overwrites the last.
	 */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		String url;
		byte[] postData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			this.url = url;
			this.postData = postData;
		}
	}

	private HttpServer gateway;
	private String address;

	@Before
	public void startGateway() throws Exception {
		// Port 0 lets the system pick a free port; getPort then gives the one actually bound,
		// which goes into the property gatewayAddress reads.
		gateway = PaymentGateway.start(0, KEY);
		address = "http://127.0.0.1:" + gateway.getAddress().getPort();
		System.setProperty("gateway.address", address);
	}

	@After
	public void stopGateway() {
		// Stops with no delay; the property keeps pointing at this port until the next
		// startGateway overwrites it.
		gateway.stop(0);
	}

	private static PaymentActivity open(String cardType, String cardBrand) {
		// Supplies every extra onCreate reads; setup() carries the activity through create, start
		// and resume so the form is ready to use.
		Intent intent = new Intent().putExtra("merchantId", "M1").putExtra("merchantKey", KEY)
				.putExtra("cardType", cardType).putExtra("cardBrand", cardBrand)
				.putExtra("merchantTxnId", "T1").putExtra("amount", "100.00").putExtra("product", "BOOKS");
		return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
	}

	private static View view(PaymentActivity activity, String name) {
		return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	private static void type(PaymentActivity activity, String digits) {
		// Appends one character at a time so the card-number watcher runs after each keystroke, as
		// with real typing; a single setText would show it only the whole number.
		for (char c : digits.toCharArray()) {
			activity.cardNumberField.append(String.valueOf(c));
		}
	}

	private static String submit(PaymentActivity activity, String name, String number, String cvv, String year) {
		activity.nameField.setText(name);
		activity.cardNumberField.setText(number);
		activity.cvvField.setText(cvv);
		// The year spinner's adapter was built over this same array, so writing item 1 changes the
		// year the spinner reports at position 1; passing "2000" this way makes an expired card.
		activity.yearValues[1] = year;
		activity.yearSpinner.setSelection(1);
		view(activity, "tt_pay").performClick();
		// Gives the latest toast, which is the form's complaint when a check fails; the fields are
		// overwritten each time, so one activity can be submitted several times.
		return ShadowToast.getTextOfLatestToast();
	}

	private static String nextYear() {
		// Always after the current year, so the expiry check passes.
		return String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);
	}

	private static String post(String url, byte[] data) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Enabling output turns the request into a POST; the server always answers 200, so reading
		// the body does not fail on the status.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(data);
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	// hands the page to the bridge as the WebViewClient does, and waits the 5 s before the screen closes
	private static Intent answer(PaymentActivity activity, String page) {
		((PaymentJsInterface) shadowOf(activity.webView).getJavascriptInterface("HTMLOUT")).processHTML(page);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getResultIntent();
	}

	private static String signedPage(String fCode, String status) {
		// Builds a page in the server's format, signed over the status word passed in rather than
		// over f_code, in the order generateSignature joins them: mmp_txn, mer_txn, status, prod,
		// discriminator, amt, bank_txn.
		return "<html><h5>|mmp_txn=9|mer_txn=T9|f_code=" + fCode + "|prod=BOOKS|discriminator=CC|amt=5.00"
				+ "|bank_txn=B9|date=" + new Date() + "|signature="
				+ PaymentActivity.generateSignature(KEY, "9", "T9", status, "BOOKS", "CC", "5.00", "B9") + "</h5></html>";
	}

	@Test
	public void opensTheFormWithMonthsAndYears() {
		PaymentActivity activity = open("CC", "VISA");
		// Months are the fixed 01 to 12 list, and years start at the current one.
		assertEquals(12, activity.monthSpinner.getCount());
		assertEquals("01", activity.monthSpinner.getItemAtPosition(0));
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), activity.yearSpinner.getItemAtPosition(0));
		assertNotNull(view(activity, "tt_spMonth"));
	}

	@Test
	public void groupsTheNumberAndHidesExpiryForLongMaestro() {
		PaymentActivity visa = open("CC", "VISA");
		type(visa, "4111111111111111");
		// 16 digits come out in four groups of four.
		assertEquals("4111 1111 1111 1111", visa.cardNumberField.getText().toString());
		PaymentActivity activity = open("DC", "MAESTRO");
		type(activity, "6759649826438453123");
		// 19 Maestro digits give five groups and 23 characters, and the CVV and expiry views are
		// then expected to be GONE.
		assertEquals("6759 6498 2643 8453 123", activity.cardNumberField.getText().toString());
		for (String name : new String[] {"tt_cvv", "tt_month", "tt_year", "tt_spMonth", "tt_spYear"}) {
			assertEquals(name, View.GONE, view(activity, name).getVisibility());
		}
		// Deleting index 22, the last digit, leaves 18 digits, and the hidden views must come
		// back.
		activity.cardNumberField.getText().delete(22, 23);
		for (String name : new String[] {"tt_cvv", "tt_month", "tt_year", "tt_spMonth", "tt_spYear"}) {
			assertEquals(name, View.VISIBLE, view(activity, name).getVisibility());
		}
	}

	@Test
	public void showsEachMistakesMessage() {
		PaymentActivity activity = open("CC", "VISA");
		// Each call leaves exactly one mistake, so the expected toasts also fix the order of
		// checks: empty name, then a 12-digit length, then a Luhn failure (ending in 2), then an
		// expired year, then a 2-digit CVV.
		assertEquals("Please enter all details.", submit(activity, "", "4111111111111111", "123", nextYear()));
		assertEquals("Invalid Card Number.", submit(activity, "A Buyer", "411111111111", "123", nextYear()));
		assertEquals("Please enter valid Card Number.", submit(activity, "A Buyer", "4111111111111112", "123", nextYear()));
		assertEquals("Expiry year should be greater than current", submit(activity, "A Buyer", "4111111111111111", "123", "2000"));
		assertEquals("Please enter valid CVV", submit(activity, "A Buyer", "4111111111111111", "12", nextYear()));
		PostingWebView web = Shadow.extract(activity.webView);
		// No failing submit may post anything.
		assertEquals(null, web.url);
	}

	@Test
	public void paysThroughTheGatewayAndHandsBackTheVerifiedResult() throws Exception {
		PaymentActivity activity = open("CC", "VISA");
		submit(activity, "A Buyer", "4111111111111111", "123", nextYear());
		assertNotNull(activity.encryptedData);
		// The card number must not appear in clear inside the encrypted field.
		assertFalse(activity.encryptedData.contains("4111"));
		PostingWebView web = Shadow.extract(activity.webView);
		assertEquals(address + "/payment", web.url);

		// The server's own reply goes back through the bridge; the POST also recorded T1 there,
		// which lets a later verify for T1 succeed.
		Intent result = answer(activity, post(web.url, web.postData));
		assertEquals("Transaction Successful!", result.getStringExtra("status"));
		String[] keys = result.getStringArrayExtra("responseKeyArray");
		String[] values = result.getStringArrayExtra("responseValueArray");
		assertEquals("success_00", values[Arrays.asList(keys).indexOf("f_code")]);
		assertEquals("T1", values[Arrays.asList(keys).indexOf("mer_txn")]);
	}

	@Test
	public void changedAnswerIsASignatureMismatch() throws Exception {
		PaymentActivity activity = open("CC", "VISA");
		submit(activity, "A Buyer", "4111111111111111", "123", nextYear());
		PostingWebView web = Shadow.extract(activity.webView);
		// Changing amt after signing makes the HMAC disagree, and the expected status is a
		// mismatch with F_05 among the values.
		Intent result = answer(activity, post(web.url, web.postData).replace("amt=100.00", "amt=1.00"));
		assertEquals("Signature Mismatched!", result.getStringExtra("status"));
		assertTrue(Arrays.asList(result.getStringArrayExtra("responseValueArray")).contains("F_05"));
	}

	@Test
	public void signedAnswersEndInTheirStatus() {
		// These pages carry valid signatures for T9, which was never posted to the server, so even
		// a success_00 page is expected to end as failed with F_05.
		Intent unrecorded = answer(open("CC", "VISA"), signedPage("success_00", "Ok"));
		assertEquals("Transaction Failed!", unrecorded.getStringExtra("status"));
		assertTrue(Arrays.asList(unrecorded.getStringArrayExtra("responseValueArray")).contains("F_05"));
		assertEquals("Transaction Failed!", answer(open("CC", "VISA"), signedPage("F_05", "F")).getStringExtra("status"));
		assertEquals("Transaction Cancelled!", answer(open("CC", "VISA"), signedPage("C_06", "C")).getStringExtra("status"));
	}

	@Test
	public void pageClosesTheScreenAtOnce() {
		PaymentActivity activity = open("CC", "VISA");
		activity.statusMessage = "Transaction Cancelled!";
		((PaymentJsInterface) shadowOf(activity.webView).getJavascriptInterface("HTMLOUT")).finishActivity();
		// finishActivity has just run with no idling, yet the result and finishing are already
		// expected, unlike the 5-second wait in answer.
		assertEquals(1, shadowOf(activity).getResultCode());
		assertEquals("Transaction Cancelled!", shadowOf(activity).getResultIntent().getStringExtra("status"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void verifiesOnlyARecordedPayment() throws Exception {
		// Records M1|T7|50.00|today on the server; verify needs the same four values, with the
		// date as yyyy-MM-dd, so 51.00 is refused.
		post(address + "/payment", "merchantid=M1&merchanttxnid=T7&amt=50.00&prod=BOOKS&cardtype=CC".getBytes());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertTrue(TransactionVerifier.verifyTransaction("M1", "T7", "50.00", today, "1"));
		assertFalse(TransactionVerifier.verifyTransaction("M1", "T7", "51.00", today, "1"));
	}
}
