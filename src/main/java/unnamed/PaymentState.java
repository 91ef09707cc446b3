/*
 * Shares one static flag between classes for as long as the process lives.
 */
package unnamed;

final class PaymentState {
	// set once the gateway's answer page has been read
	static boolean htmlReceived;
}
