/*
 * Asks the payment gateway whether a transaction succeeded. It POSTs a form-encoded query with the
 * merchant ID, merchant transaction ID, amount and date to the gateway's verify path and looks for
 * "SUCCESS" in the reply. verifyTransaction builds the query and turns every failure into false,
 * while postRequest does the HTTP exchange and returns the body as one trimmed string.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public final class TransactionVerifier {
	
	/**
	 * txnDate is sent as tdate in the year-MM-day form built by PaymentJsInterface; atomTxnId is
	 * never sent and appears only in log lines.
	 */
	public static boolean verifyTransaction(String merchantId, String merchantTxnId, String amount, String txnDate, String atomTxnId) {
		String response = null;
        try {
            String query_string = "merchantid=" + encode(merchantId) + "&merchanttxnid=" + encode(merchantTxnId) + "&amt=" + encode(amount) + "&tdate=" + encode(txnDate);

            String urlstr = PaymentActivity.gatewayAddress() + "/verify/vfts";
            response = postRequest(urlstr, query_string, atomTxnId);

        } catch (Exception e) {
        	
        	System.out.println("Exception occurs while getting transaction status for merchant tnx id : " + merchantTxnId + " & gateway txn ID : " + atomTxnId);
        	e.printStackTrace();
        }
        // A reply containing SUCCESS anywhere counts as verified, while a null response left by an
        // exception counts as failure.
        if(response!=null){
        	if(response.contains("SUCCESS")){
        		return true;
        	}else{
        		return false;
        	}
        } else {
        	return false;
        }
	}
	
	/**
	 * String.valueOf turns a null argument into the text "null" before encoding, so a missing
	 * field is still sent rather than throwing.
	 */
	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}
	
	private static String postRequest(String urlstr, String requestParam, String atomTxnId)
            throws IOException {
        System.out.println("urlStrings :" + urlstr + " :: requestParam :" + requestParam + " :: for GATEWAY txn ID : " + atomTxnId);
        URL url = new URL(urlstr);
        HttpURLConnection urlConnection = null;
        
        DataOutputStream wr =null;
        // Both branches configure the connection the same way; the https prefix only decides the
        // cast to HttpsURLConnection.
        if (urlstr.startsWith("https")) {
            urlConnection = (HttpsURLConnection) url
                    .openConnection();
            urlConnection
                    .setDoInput(true);
            // Indicates POST request
            urlConnection
                    .setDoOutput(true);
            // Cannot use a cached copy
            urlConnection
                    .setUseCaches(false);
            urlConnection
                    .setRequestProperty(
                            "Content-Type",
                            "application/x-www-form-urlencoded");
            
            wr = new DataOutputStream(urlConnection.getOutputStream());

        } else {
            urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection
                    .setDoInput(true);
            // Indicates POST request
            urlConnection
                    .setDoOutput(true);
            // Cannot use a cached copy
            urlConnection
                    .setUseCaches(false);
            urlConnection
                    .setRequestProperty(
                            "Content-Type",
                            "application/x-www-form-urlencoded");

            wr = new DataOutputStream(urlConnection.getOutputStream());
            
        }
        //send request parameters
        try {
            // writeBytes keeps the low byte of each char, which is enough because URL encoding
            // leaves only ASCII. The body is written and closed before the response is read.
            wr.writeBytes(requestParam);
            wr.flush();
        } finally {
            wr.close();
        }

        //read response
        String response = "";
        // Lines are joined with no separator. An error status makes HttpURLConnection throw
        // IOException here, which verifyTransaction turns into false. The connection is
        // disconnected even when reading fails.
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
            String str;
            while ((str = rd.readLine()) != null) {
                response += str;
            }
        } finally {
            urlConnection.disconnect();
        }
        System.out.println("Response : " + response + " :: for GATEWAY txn ID : " + atomTxnId);
        return response.trim();
    }

}
