/*
 * Handles the pay button. It reads the name, card number, CVV and expiry choices from the shared
 * PaymentActivity's views, checks them in a fixed order and shows a toast for the first failure.
 * When all checks pass, it hides the keyboard, encrypts the card details with SecureCardData,
 * stores them in encryptedData and calls processPayment.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.atom.ipg.data.security.SecureCardData;

import java.util.Calendar;

final class SubmitClickListener implements OnClickListener {
	private PaymentActivity activity;
	
	SubmitClickListener(PaymentActivity activity){
		this.activity = activity;
	}
	
	public final void onClick(View view) {
		// Spinner positions index directly into yearValues and monthValues, so those arrays must
		// line up with the spinner items.
		int year_pos = activity.yearSpinner.getSelectedItemPosition();
		int month_pos = activity.monthSpinner.getSelectedItemPosition();
		activity.cardHolderName = activity.nameField.getText()
				.toString();
		activity.cardNumber = activity.cardNumberField
				.getText().toString();
		// below replace used to remove space used for card number
		// formatting
		activity.cardNumber = activity.cardNumber.replaceAll(" ",
				"");
		// CardNumberWatcher hides the CVV field for 19-digit Maestro debit numbers; the fixed
		// three-character value then passes the length check below.
		if (activity.cvvField.getVisibility() == View.VISIBLE)
			activity.cvv = activity.cvvField.getText()
					.toString();
		else
			activity.cvv = "123";
		activity.expiryYear = activity.yearValues[year_pos];
		activity.expiryMonth = activity.monthValues[month_pos];

		// Checks run as empty fields, then a length under 13, then isValidCardNumber; only the
		// first failure is shown.
		if (activity.cardHolderName.equalsIgnoreCase("")
				|| activity.cardNumber
						.equalsIgnoreCase("")
				|| activity.cvv.equalsIgnoreCase("")) {
			Toast.makeText(activity.hostActivity,
					"Please enter all details.", Toast.LENGTH_LONG)
					.show();
		} else if (activity.cardNumber.length() < 13) {
			Toast.makeText(activity.hostActivity,
					"Invalid Card Number.", Toast.LENGTH_LONG)
					.show();
		} else if (!PaymentActivity
				.isValidCardNumber(activity.cardNumber)) {
			Toast.makeText(activity.hostActivity,
					"Please enter valid Card Number.",
					Toast.LENGTH_LONG).show();
		} else {
			int get_year_int = 0, get_month_int = 0;
			Calendar calendar = Calendar.getInstance();
			get_year_int = calendar.get(Calendar.YEAR);
			// Calendar.MONTH counts from zero, hence the +1 before comparing with expiry months.
			get_month_int = calendar.get(Calendar.MONTH) + 1;

			System.out.println("DATE : " + get_year_int + " : "
					+ get_month_int);

			// Expiry is checked only for DC or CC cards that are not Maestro. cardType and
			// cardBrand are read without null checks, and the expiry strings must parse as
			// integers. A card expiring this month passes: if the current month is 6, expiry 6 is
			// accepted and expiry 5 is rejected.
			if (activity.cardType.equalsIgnoreCase("DC")
					|| activity.cardType.equalsIgnoreCase("CC")) {
				if (!activity.cardBrand
						.equalsIgnoreCase("MAESTRO")) {
					if (get_year_int > Integer
							.parseInt(activity.expiryYear)) {
						Toast.makeText(
								activity.hostActivity,
								"Expiry year should be greater than current",
								Toast.LENGTH_LONG).show();
						return;
					} else if (get_year_int == Integer
							.parseInt(activity.expiryYear)
							&& get_month_int > Integer
									.parseInt(activity.expiryMonth)
							&& get_month_int != Integer
									.parseInt(activity.expiryMonth)) {
						Toast.makeText(
								activity.hostActivity,
								"Expiry month should be greater than current",
								Toast.LENGTH_LONG).show();
						return;
					}
				}
			}

			if (activity.cvv.length() < 3) {
				Toast.makeText(activity.hostActivity,
						"Please enter valid CVV", Toast.LENGTH_LONG)
						.show();
			} else {
				try {

					InputMethodManager imm = (InputMethodManager) activity.hostActivity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

					// The plain text is number, CVV, year and month joined by pipes, with spaces
					// already stripped from the number.
					String dataToEncrypt = activity.cardNumber + "|"
							+ activity.cvv + "|"
							+ activity.expiryYear + "|"
							+ activity.expiryMonth;

					SecureCardData secureData = new SecureCardData();
					activity.encryptedData = secureData
							.encryptData(dataToEncrypt);

					activity.processPayment();
				} catch (Exception e) {
					// A failure during encryption or payment is only printed, so the screen stays
					// as it was and no message appears.
					e.printStackTrace();
				}
			}
		}
	}
	
	
	
}
