/*
 * Formats the card number field as digits in groups of four separated by spaces while the user
 * types. For Maestro debit cards it also hides or shows the CVV field, the expiry spinners and
 * their labels, depending on the digit count. It reads and writes fields of the shared
 * PaymentActivity.
 */
package unnamed;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

public final class CardNumberWatcher implements TextWatcher{
	
	private PaymentActivity activity;
	public CardNumberWatcher(PaymentActivity activity){
		this.activity = activity;
	}
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		
	}

	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	/**
	 * Editing s runs this method again, but both edits leave a length that is not a multiple of
	 * five, so the nested call changes nothing. For example, typing a fifth digit gives "12345",
	 * so a space goes before the last digit to make "1234 5". Backspacing "1234 5" to "1234 "
	 * drops the trailing space.
	 */
	public final void afterTextChanged(Editable s) {
		if ((s.length() > 0) && (s.length() % 5 == 0)) {
			final char c = s.charAt(s.length() - 1);
			if (' ' == c) {
				s.delete(s.length() - 1, s.length());
			}
		}
		if (s.length() > 0 && (s.length() % 5) == 0) {
			char c = s.charAt(s.length() - 1);
			// A space is added only while the text splits into at most four groups, so no space is
			// ever inserted after the fifth group.
			if (Character.isDigit(c) && TextUtils.split(s.toString(), " ").length <= 4) {
				s.insert(s.length() - 1, " ");
			}
		}

		if (activity.cardType != null
				&& activity.cardType
						.equalsIgnoreCase("DC")
				&& activity.cardBrand != null
				&& activity.cardBrand
						.equalsIgnoreCase("MAESTRO")) {
			activity.cardNumber = activity.cardNumberField
					.getText().toString();
			// below replace used to remove space used for
			// card number formatting
			activity.cardNumber = activity.cardNumber
					.replaceAll(" ", "");
			TextView spMonth = activity.hostActivity
					.findViewById(activity.hostActivity
							.getResources()
							.getIdentifier(
									"tt_spMonth",
									"id",
									activity.hostActivity
											.getPackageName()));
			TextView spYear = activity.hostActivity
					.findViewById(activity.hostActivity
							.getResources()
							.getIdentifier(
									"tt_spYear",
									"id",
									activity.hostActivity
											.getPackageName()));
			if (activity.cardNumber.length() == 19) {
				activity.cvvField
						.setVisibility(View.GONE);
				activity.monthSpinner
						.setVisibility(View.GONE);
				activity.yearSpinner
						.setVisibility(View.GONE);
				spMonth.setVisibility(View.GONE);
				spYear.setVisibility(View.GONE);
			} else {
				activity.cvvField
						.setVisibility(View.VISIBLE);
				activity.monthSpinner
						.setVisibility(View.VISIBLE);
				activity.yearSpinner
						.setVisibility(View.VISIBLE);
				spMonth.setVisibility(View.VISIBLE);
				spYear.setVisibility(View.VISIBLE);
			}
		}
	}

}
