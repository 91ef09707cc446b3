/*
 * Receives the gateway's result page from WebView JavaScript and parses its pipe-separated
 * key=value fields into parallel key and value arrays. It checks the returned signature against
 * one computed from the merchant key, and confirms successful payments with TransactionVerifier.
 * Outcomes go into the shared PaymentActivity as statusMessage, responseKeys and responseValues,
 * which FinishActivityRunnable or finishActivity later copy into the result Intent. processHTML
 * always schedules the activity to close five seconds later, whether or not a response was found.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

final class PaymentJsInterface {
	final PaymentActivity activity;
	private Map<String, String> responseMap;
	PaymentJsInterface(PaymentActivity activity,Context c){
		this.activity = activity;
		responseMap = new HashMap<>();
	}

	/**
	 * Methods carrying this annotation can be called by the page's JavaScript through the object
	 * registered with the WebView.
	 */
	@JavascriptInterface
	public final void processHTML(String html) {
		System.out.println("processHTML");
		System.out.println("------------HTML RECEIVED--------" + html);
		String htmlRes = html;

		htmlRes = htmlRes.replace("\n", "");

		String[] parsedHtml = null;
		// Only text containing a pipe counts as a response. It is cut from just after the first
		// pipe up to "</h5>", so "<h5>x|amt=10|f_code=C_06</h5>" yields "amt=10|f_code=C_06", then
		// the pairs amt=10 and f_code=C_06.
		if (htmlRes.contains("|")) {
			PaymentState.htmlReceived = true;
			htmlRes = htmlRes.substring(
					htmlRes.indexOf("|") + 1,
					htmlRes.indexOf("</h5>"));

			parsedHtml = htmlRes.split("\\|");
			String respKeys[] = new String[parsedHtml.length];
			String respValues[] = new String[parsedHtml.length];
			for (int i = 0; i < parsedHtml.length; i++) {
				System.out
						.println("Response1 : " + parsedHtml[i]);
				// The limit of 2 splits only at the first equals sign, so a value may itself
				// contain "="; a field with no "=" is kept with an empty value.
				String parts[] = parsedHtml[i].split("\\=", 2); 
				String key = parts[0];
				String value = parts.length > 1 ? parts[1] : "";
				

				responseMap.put(key, value);
				
				if (parts.length == 1) {
					respKeys[i] = parts[0];
					respValues[i] = "";
				} else if (parts.length == 2) {
					respKeys[i] = parts[0];

					// For f_code, only the three recognised codes are copied into respValues and
					// set statusMessage; any other f_code value leaves that slot null.
					if (respKeys[i]
							.equalsIgnoreCase("f_code")) {
						if (parts[1]
								.equalsIgnoreCase("success_00")) {
							respValues[i] = parts[1];
							activity.statusMessage = "Transaction Successful!";
						} else if (parts[1]
								.equalsIgnoreCase("F_05")) {
							respValues[i] = parts[1];
							activity.statusMessage = "Transaction Failed!";
						} else if (parts[1]
								.equalsIgnoreCase("C_06")) {
							respValues[i] = parts[1];
							activity.statusMessage = "Transaction Cancelled!";
						}
					} else {
						respValues[i] = parts[1];
					}
				}
			}
			String mmp_txn = responseMap.get("mmp_txn");
			String mer_txn = responseMap.get("mer_txn");
			String f_code = responseMap.get("f_code");
			String prod = responseMap.get("prod");
			String discriminator = responseMap.get("discriminator");
			String amt = responseMap.get("amt");
			String bank_txn = responseMap.get("bank_txn");
			System.out.println("mmp_txn ::" + mmp_txn);
			System.out.println("mer_txn ::" + mer_txn);
			System.out.println("f_code ::" + f_code);
			System.out.println("amt ::" + amt);
			System.out.println("bank_txn ::" + bank_txn);

			// The date is split on whitespace and read by position: token 1 is the month name,
			// token 2 the day and token 5 the year. A value laid out as weekday, month, day, time,
			// zone, year therefore becomes year-MM-day. A month name not in the switch leaves the
			// month part empty.
			String dateArr[] = responseMap.get("date").split("\\s");
			String Year = dateArr[5] + "-";
			String Month = "";
			String Day = "";
			switch (dateArr[1]) {
			case "Jan":
				Month = "01";
				break;
			case "Feb":
				Month = "02";
				break;
			case "Mar":
				Month = "03";
				break;
			case "Apr":
				Month = "04";
				break;
			case "May":
				Month = "05";
				break;
			case "Jun":
				Month = "06";
				break;
			case "Jul":
			case "July":
				Month = "07";
				break;
			case "Aug":
				Month = "08";
				break;
			case "Sep":
			case "Sept":
				Month = "09";
				break;
			case "Oct":
				Month = "10";
				break;
			case "Nov":
				Month = "11";
				break;
			case "Dec":
				Month = "12";
				break;
			}
			Day = dateArr[2];
			String final_date = Year + Month + "-" + Day;
			System.out.println("Final date ::" + final_date
					+ "");
			// The full f_code is shortened to Ok, F or C for the signature input; an unknown or
			// absent code gives an empty status.
			String status = "";
			if (f_code != null
					&& f_code.equalsIgnoreCase("success_00")) {
				status = "Ok";
			} else if (f_code != null
					&& f_code.equalsIgnoreCase("F_05")) {
				status = "F";
			} else if (f_code != null
					&& f_code.equalsIgnoreCase("C_06")) {
				status = "C";
			}
			
			String signature_response = PaymentActivity
					.generateSignature(activity.merchantKey, mmp_txn, mer_txn,
							status, prod, discriminator, amt,
							bank_txn);
			String signature = responseMap.get("signature");
			
			// Any difference between the computed and received signature overrides the outcome:
			// each f_code slot becomes F_05 and the status becomes "Signature Mismatched!".
			int result = signature_response.compareTo(signature);
			
			System.out.println("Result :: " + result);
			if (result != 0) {
				for (int i = 0; i < respKeys.length; i++) {
					if (respKeys[i]
							.equalsIgnoreCase("f_code")) {
						respValues[i] = "F_05";
						activity.statusMessage = "Signature Mismatched!";
					}
				}
			} else {
				System.out.println("Response Success");
				if (f_code != null
						&& f_code
								.equalsIgnoreCase("success_00")) {
					activity.statusMessage = "Transaction Successful!";
					// Only a matching signature with success_00 reaches the server check. A false
					// result from the verifier, which includes any network failure, turns the
					// status to failed and f_code to F_05.
					boolean verifyResponse = TransactionVerifier.verifyTransaction(activity.merchantId, mer_txn, amt, final_date, mmp_txn);
					System.out.println("After calling Verifier response is ::" + verifyResponse);
					if (!verifyResponse){
						activity.statusMessage = "Transaction Failed!";
						for (int i = 0; i < respKeys.length; i++) {
							if (respKeys[i]
									.equals("f_code")) {
								respValues[i] = "F_05";
							}
						}
					}
				} else if (f_code != null
						&& f_code
								.equalsIgnoreCase("F_05")) {
					activity.statusMessage = "Transaction Failed!";
				} else if (f_code != null
						&& f_code
								.equalsIgnoreCase("C_06")) {
					activity.statusMessage = "Transaction Cancelled!";
				} else {
					System.out
							.println("F_code not found");
				}
			}
			activity.responseKeys = respKeys;
			activity.responseValues = respValues;

		}
		// After five seconds FinishActivityRunnable returns whatever result is stored and closes
		// the host activity; this happens even when the text held no pipe.
		new Handler().postDelayed(new FinishActivityRunnable(this), 5000);
	}
		

	/**
	 * Lets the page close the host activity at once with the result stored so far, building the
	 * same Intent as FinishActivityRunnable.
	 */
	@JavascriptInterface
	public final void finishActivity() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("status",
				activity.statusMessage);
		if (activity.responseKeys != null
				&& activity.responseValues != null) {
			returnIntent.putExtra("responseKeyArray",
					activity.responseKeys);
			returnIntent.putExtra("responseValueArray",
					activity.responseValues);
		}
		activity.hostActivity.setResult(1, returnIntent);
		activity.hostActivity.finish();
		activity.hostActivity.finishActivity(0);
	}
}
