/*
 * Posted with a delay by PaymentJsInterface.processHTML, it returns the stored payment outcome in
 * an Intent with result code 1 and closes the host activity.
 */
package unnamed;

import android.content.Intent;

final class FinishActivityRunnable implements Runnable {

	private PaymentJsInterface jsInterface;
	FinishActivityRunnable(PaymentJsInterface jsInterface){
		this.jsInterface = jsInterface;
	}
	@Override
	public final void run() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("status",
				jsInterface.activity.statusMessage);
		// Both arrays must be set for either to be added; otherwise only the status is returned.
		if (jsInterface.activity.responseKeys != null
				&& jsInterface.activity.responseValues != null) {
			returnIntent.putExtra("responseKeyArray",
					jsInterface.activity.responseKeys);
			returnIntent.putExtra("responseValueArray",
					jsInterface.activity.responseValues);
		}
		jsInterface.activity.hostActivity.setResult(
				1, returnIntent);
		jsInterface.activity.hostActivity.finish();
		jsInterface.activity.hostActivity.finishActivity(0);

	}

}
