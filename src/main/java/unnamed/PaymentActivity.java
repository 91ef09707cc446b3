/*
 * Collects card details on a form, sends them with the merchant's order data to a payment gateway,
 * and reads the gateway's answer page back out of a WebView. onCreate takes the order and merchant
 * values from the launching Intent, builds the form from resources found by name, and wires up
 * three things: a card-number watcher, a pay-button listener and a JavaScript bridge named
 * HTMLOUT. Once the form step has filled encryptedData and cardHolderName, processPayment POSTs
 * everything into the WebView. Every page that finishes loading is then passed as HTML to the
 * bridge. generateSignature produces the HMAC that the gateway's answer carries, and the gateway's
 * base address is read from a system property on each call.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Calendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PaymentActivity extends Activity {

	Activity hostActivity;
	String cardType, cardBrand, cardNumber, cardHolderName, cvv, expiryYear, expiryMonth;
	String encryptedData, statusMessage;
	String[] responseKeys, responseValues;
	String merchantId, merchantKey, merchantTxnId, amount, product;
	EditText nameField, cardNumberField, cvvField;
	Spinner monthSpinner, yearSpinner;
	String[] monthValues = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
	/**
	 * Filled in onCreate with the current year and the 19 after it, so spinner position 0 is
	 * always the current year.
	 */
	String[] yearValues = new String[20];
	WebView webView;

	// the gateway's base address; its payment and verify addresses lie under it
	static String gatewayAddress() {
		// Falls back to the fixed address only when the gateway.address property is unset; since
		// it is read on every call, setting the property any time before processPayment takes
		// effect.
		return System.getProperty("gateway.address", "https://payments.example");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = this;
		Intent intent = getIntent();
		merchantId = intent.getStringExtra("merchantId");
		merchantKey = intent.getStringExtra("merchantKey");
		cardType = intent.getStringExtra("cardType");
		cardBrand = intent.getStringExtra("cardBrand");
		merchantTxnId = intent.getStringExtra("merchantTxnId");
		amount = intent.getStringExtra("amount");
		product = intent.getStringExtra("product");

		// Layout and view ids are looked up by name in the running package's resources rather than
		// through a generated R class; getIdentifier gives 0 when no resource has the name.
		setContentView(getResources().getIdentifier("tt_payment", "layout", getPackageName()));
		nameField = (EditText) findView("tt_name");
		cardNumberField = (EditText) findView("tt_cardNumber");
		cvvField = (EditText) findView("tt_cvv");
		monthSpinner = (Spinner) findView("tt_month");
		yearSpinner = (Spinner) findView("tt_year");
		webView = (WebView) findView("tt_webView");

		int year = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = 0; i < yearValues.length; i++) {
			yearValues[i] = String.valueOf(year + i);
		}
		monthSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, monthValues));
		yearSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, yearValues));

		cardNumberField.addTextChangedListener(new CardNumberWatcher(this));
		findView("tt_pay").setOnClickListener(new SubmitClickListener(this));
		// JavaScript must be on, and the bridge added, before any page loads, or the javascript:
		// URL below cannot reach HTMLOUT.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new PaymentJsInterface(this, this), "HTMLOUT");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after every page, not only the gateway's answer, handing the whole
				// document's HTML to processHTML on the bridge.
				view.loadUrl("javascript:window.HTMLOUT.processHTML(document.documentElement.outerHTML);");
			}
		});
	}

	private View findView(String name) {
		return findViewById(getResources().getIdentifier(name, "id", getPackageName()));
	}

	void processPayment() {
		// Builds a form-encoded body with each value percent-encoded; the card details travel only
		// inside encryptedData, and merchantKey is not part of the body.
		String postData = "merchantid=" + Uri.encode(merchantId) + "&merchanttxnid=" + Uri.encode(merchantTxnId)
				+ "&amt=" + Uri.encode(amount) + "&prod=" + Uri.encode(product) + "&name=" + Uri.encode(cardHolderName)
				+ "&cardtype=" + Uri.encode(cardType) + "&cardbrand=" + Uri.encode(cardBrand)
				+ "&carddata=" + Uri.encode(encryptedData);
		webView.postUrl(gatewayAddress() + "/payment", postData.getBytes(StandardCharsets.UTF_8));
	}

	// Luhn check
	static boolean isValidCardNumber(String number) {
		// Digits are read from the right and every second one is doubled, with 9 taken off when
		// the double exceeds 9 (7 becomes 14, then 5). Any non-digit, a space included, fails at
		// once, and an empty string sums to 0 and passes. For 4111111111111111 the seven doubled
		// 1s give 14, the doubled 4 gives 8 and the eight other 1s give 8, so 30 passes; ending in
		// 2 instead makes 31 and fails.
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int digit = Character.digit(number.charAt(number.length() - 1 - i), 10);
			if (digit < 0) {
				return false;
			}
			if (i % 2 == 1) {
				digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
			}
			sum += digit;
		}
		return sum % 10 == 0;
	}

	// HMAC-SHA512 of the values in this order, keyed with the merchant key, as lower-case hex
	static String generateSignature(String key, String mmp_txn, String mer_txn, String status,
			String prod, String discriminator, String amt, String bank_txn) {
		try {
			// The values are joined with no separator, so only their joined text is signed; each
			// of the 64 MAC bytes becomes two hex digits, giving 128 characters.
			Mac mac = Mac.getInstance("HmacSHA512");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
			byte[] hash = mac.doFinal((mmp_txn + mer_txn + status + prod + discriminator + amt + bank_txn)
					.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			// Turns the checked algorithm or key failure into an unchecked exception, so callers
			// need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
