package c.mpayments.android.operation2;

import android.telephony.SmsMessage;
import android.text.TextUtils;

import mpayments.android.util.ApiRequest;
import mpayments.android.util.CommonUtils;
import mpayments.android.util.HttpClient;
import mpayments.android.util.Logger;

import java.util.Iterator;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;

class ConfirmMtTask implements Runnable {
	final ConfirmMtOperation operation;

	ConfirmMtTask(ConfirmMtOperation operation) {
		this.operation = operation;
	}

	@Override
	public void run() {
		HttpClient httpConnection = null;
		// Extract URL from SMS
		String url = null;
		try {
			SmsMessage[] smsMessages = operation.getTransaction().getSmsMessages();
			String messageBodyFull = "";
			// Parts are appended in order with no separator, so a link split across two parts is
			// joined back together.
			for (int i = 0; i < smsMessages.length; i++) {
				messageBodyFull += smsMessages[i].getMessageBody();
			}
			// Splitting on single spaces only means that a link followed directly by a newline and
			// more text keeps that text in the same word.
			String[] words = messageBodyFull.split(" ");
			for (String word : words) {
				if (word.startsWith("http://") || word.startsWith("https://")) {
					url = word;
					// Only the text after the link is kept, trimmed; for the body "Pay now LINK
					// thanks" the saved text is "thanks". With no link, the whole body is saved.
					messageBodyFull = messageBodyFull.substring(messageBodyFull.indexOf(url) + url.length()).trim();
					break;
				}
			}
			
			Logger.d("Putting sms to database: \"" + messageBodyFull + "\"", "ConfirmMTMessageOperation");
			// The SMS is stored before the link check, so it is saved even when no link is found.
			CommonUtils.saveIncomingSms(operation.transaction.getContext().getContentResolver(), operation.transaction.getSmsMessages(), messageBodyFull);
			if (TextUtils.isEmpty(url)) {
				throw new Exception("Failed to find URL from SMS body.");
			}

		} catch (Exception e) {
			Logger.e("Failed to extract confirmation URL from SMS message!", "ConfirmMTMessageOperation");
			Logger.d("Sending 'OPERATION_FAILED' message.", "ConfirmMTMessageOperation");
			operation.handler.sendEmptyMessage(2);
			return;
		}
		
		// Confirm MT URL
		httpConnection = new ApiRequest(operation.getTransaction().getContext(), url);
		// A response without a Location header starts the next attempt at once with no pause; only
		// exceptions wait RETRY_DELAY_MS.
		for (int i = 0; i < ConfirmMtOperation.MAX_RETRY_COUNT; i++) {
			try {
				httpConnection.setUrl(url);
				Logger.d(String.format("Invoking URL: %s", url), "ConfirmMTMessageOperation");
				httpConnection.execute(1);

				// The real confirmation URL comes in the "Location" header
				String redirectUrl = null;
				Iterator<NameValuePair> iterator = httpConnection.getResponseHeaders().iterator();
				while (iterator.hasNext()) {
					NameValuePair header = iterator.next();
					// The header name is matched case-insensitively, and the first Location header
					// wins.
					if ("Location".equalsIgnoreCase(header.getName())) {
						redirectUrl = header.getValue();
						break;
					}
				}

				if (!TextUtils.isEmpty(redirectUrl)) {
					Logger.d("Got redirected to URL: " + redirectUrl, "ConfirmMTMessageOperation");
					httpConnection.setUrl(redirectUrl);
					httpConnection.execute(1);
					// Only status 200 counts as confirmed; any other status posts code 2 at once
					// without a retry.
					if (httpConnection.getStatusCode() == HttpStatus.SC_OK) {
						Logger.d("Sucessfully confirmed MT!", "ConfirmMTMessageOperation");
						// Thread.interrupted also clears the flag; an interrupt that arrived
						// during the requests turns a success into code 4.
						if (Thread.interrupted()) {
							Logger.d("Thread interrupted.", "ConfirmMTMessageOperation");
							Logger.d("Sending 'OPERATION_CANCELED' message.", "ConfirmMTMessageOperation");
							operation.handler.sendEmptyMessage(4);
						} else {
							Logger.d("Sending 'OPERATION_COMPLETED' message.", "ConfirmMTMessageOperation");
							operation.handler.sendEmptyMessage(1);
						}
					} else {
						Logger.d("Sending 'OPERATION_FAILED' message.", "ConfirmMTMessageOperation");
						operation.handler.sendEmptyMessage(2);
					}
					return;
				} else {
					Logger.e("Failed to obtain real confirmation URL! Trying again...", "ConfirmMTMessageOperation");
				}
			} catch (Exception e) {
				Logger.d("Exception occured when communicating with Examplepay server.", "ConfirmMTMessageOperation");
				e.printStackTrace();
				Logger.d("Try #" + (i + 1) + " failed. Retrying after 1000ms...", "ConfirmMTMessageOperation");
				try {
					Thread.sleep(ConfirmMtOperation.RETRY_DELAY_MS);
				} catch (InterruptedException ee) {
					Logger.d("Wait interrupted.", "ConfirmMTMessageOperation");
					Logger.d("Sending 'OPERATION_CANCELED' message.", "ConfirmMTMessageOperation");
					operation.handler.sendEmptyMessage(4);
					return;
				}
			}
		}

		// Reached after three attempts that all threw or all lacked a Location header.
		Logger.d("Reached MAX_RETRY_COUNT (3)", "ConfirmMTMessageOperation");
		Logger.d("Sending 'OPERATION_FAILED' message.", "ConfirmMTMessageOperation");
		operation.handler.sendEmptyMessage(2);
	}
}
