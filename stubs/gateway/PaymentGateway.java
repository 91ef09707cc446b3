// Stand-in for the payment gateway, a server this machine can't have. It listens on this machine only.
// POST /payment records the payment and answers the page the card screen reads: <h5>|key=value|...</h5>,
// signed with the merchant key (HMAC-SHA512, lower-case hex). POST /verify/vfts answers SUCCESS for a
// recorded payment (merchantid, merchanttxnid, amt, tdate as yyyy-MM-dd) and FAILED for any other.
// Run: java stubs/gateway/PaymentGateway.java <port> <merchantKey>
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each start call builds one gateway whose in-memory set of payment keys
 * (merchantid|merchanttxnid|amt|date) is filled by /payment and read by /verify/vfts. A verify
 * therefore succeeds only after a pay on the same running server, with equal fields and a tdate
 * equal to the day of that pay. Transaction numbers count up from 100001, and nothing survives a
 * restart.
 */
public final class PaymentGateway {
	private final String merchantKey;
	private final Set<String> payments = ConcurrentHashMap.newKeySet();
	private final AtomicLong lastId = new AtomicLong(100000);

	private PaymentGateway(String merchantKey) {
		this.merchantKey = merchantKey;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Gateway stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, String merchantKey) throws IOException {
		PaymentGateway gateway = new PaymentGateway(merchantKey);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/payment", exchange -> answer(exchange, gateway.pay(form(exchange))));
		server.createContext("/verify/vfts", exchange -> answer(exchange, gateway.verify(form(exchange))));
		server.start();
		return server;
	}

	private String pay(Map<String, String> form) throws IOException {
		Date date = new Date();
		payments.add(payment(form, new SimpleDateFormat("yyyy-MM-dd").format(date)));
		String mmpTxn = String.valueOf(lastId.incrementAndGet());
		String bankTxn = "B" + mmpTxn;
		String signature = sign(mmpTxn + form.get("merchanttxnid") + "Ok" + form.get("prod")
				+ form.get("cardtype") + form.get("amt") + bankTxn);
		return "<html><body><h5>|mmp_txn=" + mmpTxn + "|mer_txn=" + form.get("merchanttxnid")
				+ "|f_code=success_00|prod=" + form.get("prod") + "|discriminator=" + form.get("cardtype")
				+ "|amt=" + form.get("amt") + "|bank_txn=" + bankTxn + "|date=" + date
				+ "|signature=" + signature + "</h5></body></html>";
	}

	private String verify(Map<String, String> form) {
		return payments.contains(payment(form, form.get("tdate"))) ? "SUCCESS" : "FAILED";
	}

	private static String payment(Map<String, String> form, String date) {
		return form.get("merchantid") + "|" + form.get("merchanttxnid") + "|" + form.get("amt") + "|" + date;
	}

	private String sign(String data) throws IOException {
		try {
			Mac mac = Mac.getInstance("HmacSHA512");
			mac.init(new SecretKeySpec(merchantKey.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] parts = pair.split("=", 2);
			form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
					parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		return form;
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
