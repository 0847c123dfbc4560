/*
 * Checks the app's license against a remote HTTPS service. poll starts a background task only when
 * the stored privacy choice is Granted. The task sends one signed JSON request per candidate
 * account name and accepts a reply only if its signature, echoed tokens and date all pass. Back on
 * the main thread, a licensed result goes to handleResponse and most other results go to fail. The
 * signer and verifier built in the constructor are shared by every query.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import nl.vallano.rotate.WarningActivity;

import org.json.JSONObject;

/**
 * Server-backed strategy; the store-related hooks openStore and dispose do nothing, and it never
 * reports a Play install.
 */
final class LicenseChecker2 extends CheckerStrategy {

	/**
	 * Checks reply bodies with the embedded public key; the RSA Signature object is stateful and
	 * reused by each query.
	 */
	private Signature verifier;
	/**
	 * Signs each outgoing request body with the embedded private key; sign() resets it for the
	 * next request.
	 */
	private Signature signer;

	public LicenseChecker2(final LicenseChecker owner) {
		// The second argument is the same token string that the server reply must carry (see the
		// check in queryLicense).
		super(owner, "Server_", "FHJgfbjFBKUJHRBl:SJKHLIUREVRHJuebyu#^739876");

		try {
			PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64Codec.decode("MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgTOUbAIGDVrA+SvLDzHw23LokYXoEm16chFV+oBh0I9b0CmIIhyb9FdoY6KaOBzK7p2d186+fTtTaCaJpaUb+jQ9qFChNd7e/9d/MAn5PrOZJOa5fmBUPis3U96HLr9zngtdpw7yh9fQBhENf4at+JGiZ39tqKeJzlcP24h3eAifQxHr1BQOmAKWHHIrLCFc9TcWVJiwOkAAWmfIrXUemc+hTP3gor/tcmCR4YIm0r6EWjX6DLH3HT3gkDPZ+iP9kcPuAc46N6o9V45hpkOmLHQu93RtOQoC+BGqpgche6XQ2cmA1t6vVRuVU2CdYRUwlnLCV3DpqdK7RL/pXu4dgGeOZplwjlKhEMvjdilynDGUZZfy/5E9et7USdMnAch2lD9gAnMZuhNvXAGg+GFfUia7SbeMDA3JFvrQUxDVvj9Ask6DJZFHnnx3ZZe6rn8oA8iHiTVkDzBR/xFL3GRJEMzqZSR6Qt6DP1xZWQmoOV/DYOabPvTbB87Qq/ME/yV16XBe69eQwdt0d8KDCEkGibXD/nxypTBOzdP89FIxjQr7yKo7RyCdEiBbsoVzy3nV3D98ZsLVycPybvAs6dAYG1uZYDxRC421vq30XAwKO9LIuSxhHtUrcOAIZKfNlSFqaDcOST+N4x9J7sSITM2tfNEY4TLMqScFMuw+Dlu6c0V6NgcvkcZUr56TkUPG0MxVulgOakXvGfxKsGEmXlEQ/CJ1Fxgpk7aJHYOkTVumIyTcdv8YsrKV6tLXJoyMAGWKQ+ILn/4ADOyzGoaofBmbgm8T/kWcV3Me4p22Q==")));
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64Codec.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC/nDbKILBznI1CFD254JfTiUGOnCTRDv17Tm5FFYv3I0Y/XtfODjlJdaPiRsI5xHs7YOoac9jvLvHcsVIdWc1MN6vAFka6ZAQooBqP6ZiOvHcqmyLQozhVoGU+X/fmJkyd/ii50J2HSY7vrCmsgkT+nN+g+k0QB/ukvGqZlzPa6wIDAQAB")));

			signer = Signature.getInstance("MD5withRSA");
			signer.initSign(privateKey);
			verifier = Signature.getInstance("MD5withRSA");
			verifier.initVerify(publicKey);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void dispose() {
	}

	@Override
	final boolean isInstalledFromGooglePlay() {
		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	final void poll() {
		// A missing preference defaults to Unknown, so no request is made until the user has
		// granted permission.
		if (owner.prefs.getString("PrivacyPermission", PrivacyChoice.Choice.Unknown.name()).equals(PrivacyChoice.Choice.Granted.name())) {
			LicenseCheckTask licenseCheckerTask = new LicenseCheckTask();
			licenseCheckerTask.execute();
		}
	}

	@Override
	final void openStore(Context context) {
	}

	/**
	 * Mutable result record; token is set only on a verified LICENSED reply, while message can
	 * also carry an error text.
	 */
	final class LicenseResponse {

		String status;
		String token;
		String message;

		LicenseResponse(String status) {
			this.status = status;
		}
	}

	final class LicenseCheckTask extends AsyncTask {

		/**
		 * A Set drops duplicates, such as the stored account also being a device account; an
		 * unsaved stored account adds the empty string, which is queried too.
		 */
		private final Set<String> accountNames;

		public LicenseCheckTask() {
			accountNames = new HashSet<>();
			AccountManager accountManager = AccountManager.get(owner.context);
			// stored account first
			accountNames.add(PreferenceManager.getDefaultSharedPreferences(owner.context).getString("LicenseAccount", ""));

			// then the accounts known to the system
			try {
				// Any exception here is swallowed, leaving only the stored name to try.
				Account[] accounts = accountManager.getAccountsByType("com.google");
				for (Account a : accounts) {
					accountNames.add(a.name);
				}
			} catch (Exception ignore) {
				// ignore
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			return fetchLicenseResponse();
		}

		@Override
		protected final void onPostExecute(Object result) {
			LicenseResponse res = (LicenseResponse) result;
			if (res == null)
				return;

			// LICENSED passes the token on and shows a non-empty message in WarningActivity.
			// Connection and server errors are ignored, while every other status, such as
			// NOT_LICENSED or TOKEN_ERROR, calls fail.
			if ("LICENSED".equals(res.status)) {
				handleResponse(res.token);
				if (res.message != null && !"".equals(res.message))
					owner.context.startActivity(new Intent(owner.context, WarningActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("MESSAGE", res.message));
			} else if (!"CONNECTION_ERROR".equals(res.status) && !"SERVER_ERROR".equals(res.status)) {
				fail(34268894, res.message);
			}
		}

		private LicenseResponse fetchLicenseResponse() {
			URL url;
			try {
				// A malformed URL is reported as CONNECTION_ERROR, so the result is ignored rather
				// than treated as unlicensed.
				url = new URL(new String(Base64Codec.decode("aHR0cHM6Ly9hcGkuZmFtZS1pdC5uZXQvbGljZW5zZQ==".getBytes()), "UTF8"));
			}
			catch (Exception e) {
				return new LicenseResponse("CONNECTION_ERROR");
			}

			LicenseResponse res = null;
			// Stops at the first LICENSED or CONNECTION_ERROR. Any other status moves on to the
			// next account, and if none succeeds the last result is replaced by NOT_LICENSED, so a
			// SIGNATURE_ERROR on the final account ends as NOT_LICENSED.
			for (String accountName : accountNames) {
				res = queryLicense(url, accountName);
				if (res.status.equals("CONNECTION_ERROR") || res.status.equals("LICENSED"))
					return res;
			}
			return new LicenseResponse("NOT_LICENSED");
		}

		private LicenseResponse queryLicense(URL url, String accountName) {
			final LicenseResponse res = new LicenseResponse("UNKNOWN");
			HttpsURLConnection con = null;
			OutputStream os = null;
			BufferedWriter writer = null;
			try {
				// A random nonce that the reply must return as returnToken, tying each reply to
				// this request.
				Long token = owner.random.nextLong();
				JSONObject requestObj = new JSONObject();
				requestObj.put("application", owner.context.getPackageName());
				requestObj.put("applicationSignature", Base64Codec.encode(owner.getSignatureDigest()));
				requestObj.put("installDate", owner.prefs.getLong("FirstUseDate", new Date().getTime()));
				requestObj.put("device", owner.getDeviceHash());
				requestObj.put("user", accountName);
				requestObj.put("date", System.currentTimeMillis());
				requestObj.put("token", token);
				String encodedRequest = requestObj.toString();

				// Signs the exact UTF-8 bytes of the JSON text that is sent as the request
				// parameter.
				signer.update(encodedRequest.getBytes("UTF8"));
				byte[] digitalSignature = signer.sign();

				con = (HttpsURLConnection) url.openConnection();
				con.setDoOutput(true);

				// A form-encoded body carrying the JSON and its Base64 signature.
				String encodedContent = new Uri.Builder()
						.appendQueryParameter("request", encodedRequest)
						.appendQueryParameter("signature", Base64Codec.encode(digitalSignature))
						.build().getEncodedQuery();
				os = con.getOutputStream();
				writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(encodedContent);
				writer.flush();
				writer.close();
				// Nulled after closing so the finally block skips a second close.
				writer = null;
				os.close();
				os = null;

				// Read before the status check; for codes of 400 and up getInputStream throws,
				// which the catch reports as CONNECTION_ERROR, so SERVER_ERROR covers other codes
				// besides 200.
				final String response = readResponseBody(con);
				if (con.getResponseCode() != 200) {
					res.status = "SERVER_ERROR";
					res.message = con.getResponseMessage();
				} else {
					// readLine returns null for an empty body.
					if (response == null) {
						res.status = "NO_RESPONSE";
					} else {
						// Verify the server's signature over the response body
						// with the embedded public key.
						String signature = con.getHeaderField("X-nl-vallano-signature");
						// Only the first line of the body, as read by readResponseBody, is
						// verified and parsed.
						verifier.update(response.getBytes("UTF8"));
						if (!verifier.verify(Base64Codec.decode(signature))) {
							res.status = "SIGNATURE_ERROR";
						} else {
							JSONObject responseObj = new JSONObject(response);
							String rStatus = responseObj.getString("status");
							String rToken = responseObj.getString("token");
							String rMessage = responseObj.getString("message");
							// A missing field throws JSONException, which ends as
							// CONNECTION_ERROR.
							long rReturnToken = responseObj.getLong("returnToken");
							long rDate = responseObj.getLong("date");
							Long nowDate = System.currentTimeMillis();

							if (!"LICENSED".equals(rStatus)) {
								res.status = rStatus;
							} else if (!"FHJgfbjFBKUJHRBl:SJKHLIUREVRHJuebyu#^739876".equals(rToken) || rReturnToken != token) {
								res.status = "TOKEN_ERROR";
							} else if (rDate < nowDate - 1000 * 60 * 60 * 2 || rDate > nowDate + 1000 * 60 * 60 * 2) {
								res.status = "DATE_ERROR";
							} else {
								res.status = "LICENSED";
								res.token = rToken;
								res.message = rMessage;
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure, including a parse error, becomes CONNECTION_ERROR, which also stops
				// the account loop.
				e.printStackTrace();
				res.status = "CONNECTION_ERROR";
				res.message = e.getMessage();
			} finally {
				// Closes the streams only when an exception came before the normal close.
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (con != null) {
					con.disconnect();
				}
			}


			return res;
		}

		/**
		 * Returns only the first line of the body, and null if it is empty; the readers are closed
		 * outermost first.
		 */
		private static String readResponseBody(HttpsURLConnection con) throws IOException {
			String response;
			InputStream is = null;
			InputStreamReader isr = null;
			BufferedReader br = null;

			try {
				is = con.getInputStream();
				isr = new InputStreamReader(is);
				br = new BufferedReader(isr);
				response = br.readLine();
			} finally {
				if (br != null)
					br.close();
				if (isr != null)
					isr.close();
				if (is != null)
					is.close();
			}
			return response;
		}
	}
}
