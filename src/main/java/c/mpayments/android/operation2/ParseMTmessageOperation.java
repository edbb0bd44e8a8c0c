package c.mpayments.android.operation2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.telephony.SmsMessage;

import c.mpayments.android.data.Transaction;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.PurchaseFlow;
import mpayments.android.util.Logger;

import java.util.Locale;
import java.util.regex.Pattern;

public class ParseMTmessageOperation extends BaseOperation {
	// Constants
	public static final String PDUS_EXTRA = "pdus";
	
	public static final String SMS_URI = "content://sms";
	public static final String ADDRESS_COLUMN = "address";
	public static final String PERSON_COLUMN = "person";
	public static final String DATE_COLUMN = "date";
	public static final String READ_COLUMN = "read";
	public static final String STATUS_COLUMN = "status";
	public static final String TYPE_COLUMN = "type";
	public static final String BODY_COLUMN = "body";
	public static final String SEEN_COLUMN = "seen";
	
	public static final int TYPE_INBOX = 1;
	public static final int TYPE_SENT = 2;
	
	public static final int UNREAD_FLAG = 0;
	public static final int READ_FLAG = 1;
	
	public static final int UNSEEN_FLAG = 0;
	public static final int SEEN_FLAG = 1;

	private SmsMessage[] messages;
	

	private Handler handler = new ParseMTmessageHandler(this);

	
	public ParseMTmessageOperation(
			PurchaseFlow listener, Transaction transaction,
			SmsMessage[] messages) {
		
		super(listener, transaction);
		
		this.messages = messages;
		
	}

	@Override
	public void pause() {
		// nothing to do here
	}

	@Override
	public void destroy() {
		// nothing to do here
	}
	
	@Override
	public void recreate() {
		// nothing to do here
	}

	@Override
	public void resume() {
		// nothing to do here
	}

	@Override
	public void stop() {
		// nothing to do here
	}
	
	private void insertSms(ContentResolver contentResolver, 
			SmsMessage[] messages, 
			String body) {
        
        ContentValues values = new ContentValues();

        values.put(ADDRESS_COLUMN, messages[0].getOriginatingAddress());
        values.put(DATE_COLUMN, messages[0].getTimestampMillis());
        values.put(READ_COLUMN, UNREAD_FLAG);
        values.put(STATUS_COLUMN, messages[0].getStatus());
        values.put(TYPE_COLUMN, TYPE_INBOX );
        values.put(SEEN_COLUMN, UNSEEN_FLAG);
        values.put(BODY_COLUMN, body);

        contentResolver.insert(Uri.parse(SMS_URI), values);
	}
	
	// Stores the message in the inbox; completes only if it contains the transaction id
	@Override
	public void run() {		
		String result = "";
		
		for (int i = 0; i < messages.length; i++) {

			result += messages[i].getMessageBody();

		}

		if(result.toLowerCase(Locale.getDefault())
				.contains(getTransaction().getTransactionId().toLowerCase())) {
			
			Logger.debug("Found transaction id : " + getTransaction().getTransactionId(), 
					"ParseMTmessageOperation");
			
			String body = result.replaceAll("(?i)" + Pattern.quote(getTransaction().getTransactionId()), "").trim();
			insertSms(getTransaction().getContext().getContentResolver(), messages, body);
			handler.sendEmptyMessage(1);
		
		} else {
			
			Logger.debug("Did not found in this message transaction id : " 
					+ getTransaction().getTransactionId(), "ParseMTmessageOperation");
			
			insertSms(getTransaction().getContext().getContentResolver(), messages, result);
		}
	}
}
