/*
 * run picks a number and text, registers a one-use receiver under a unique action and hands a
 * PendingIntent for that action to SmsManager. The radio's result broadcast calls finish, which
 * unregisters the receiver and reports to the listener. finish and stop share the stopped flag, so
 * at most one result is reported, and a stop before the broadcast arrives suppresses it.
 */
package c.mpayments.android.operation2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;
import android.text.TextUtils;

import c.mpayments.android.data.Transaction;
import c.mpayments.android.data.model.PriceOption;
import c.mpayments.android.data.model.SmsMessageInfo;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;

/**
 * Sends the payment SMS and reports completed once the radio has sent it, failed when it could
 * not. The number and text come from the server's instruction, or, without one (offline), from
 * the chosen price option's short code and keyword.
 */
public class SmsSendOperation extends BaseOperation {

	private static final String TAG = "SmsSendOperation";

	/**
	 * This is the base of each send's action; run appends a per-send suffix.
	 */
	private static final String ACTION_SMS_SENT = "c.mpayments.android.SMS_SENT";

	/**
	 * True when another operation (the status check) runs beside this one and owns the progress
	 * dialog; false when this step ends the payment, so the dialog goes once the SMS is sent.
	 */
	private final boolean additional;

	/**
	 * It is set in run and unregistered and set to null by destroy, so calling destroy twice does
	 * no harm.
	 */
	private BroadcastReceiver receiver = null;

	/**
	 * Set by stop or by the first finish. After that, finish only unregisters and reports nothing.
	 */
	private boolean stopped = false;

	public SmsSendOperation(OperationContext listener, Transaction transaction, boolean additional) {
		super(listener, transaction);
		this.additional = additional;
	}

	@Override
	public void run() {
		String number;
		String text;
		SmsMessageInfo instructions = getTransaction().getInstructions();
		// A server instruction takes precedence over the chosen price option.
		if (instructions != null) {
			number = instructions.getShortCode();
			text = instructions.getSmsBody();
		} else {
			PriceOption option = getTransaction().getPriceOption();
			number = option == null ? null : option.getShortCode();
			text = option == null ? null : option.getKeyword();
		}
		// A null or empty number, or a null text, fails at once without sending. An empty text is
		// still sent.
		if (TextUtils.isEmpty(number) || text == null) {
			Logger.debug("No number or text to send.", TAG);
			finish(false);
			return;
		}
		Logger.debug("Sending SMS to '" + number + "': '" + text + "'.", TAG);

		Context context = getTransaction().getContext().getApplicationContext();
		// The nanoTime suffix gives each send its own action, for example
		// "c.mpayments.android.SMS_SENT.123456789", so no other send's result reaches this
		// receiver.
		String action = ACTION_SMS_SENT + "." + System.nanoTime();
		receiver = new SmsSentReceiver(this);
		IntentFilter filter = new IntentFilter(action);
		// On API 33 and above the receiver is registered as not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
		// setPackage makes the broadcast explicit to this app's package.
		Intent sent = new Intent(action).setPackage(context.getPackageName());
		// FLAG_ONE_SHOT allows the intent to be used once; FLAG_IMMUTABLE keeps its contents
		// fixed.
		PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, sent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		try {
			// Only a sent intent is passed and no delivery intent, so completion means the radio
			// sent the message, not that it was delivered.
			SmsManager.getDefault().sendTextMessage(number, null, text, sentIntent, null);
		} catch (RuntimeException e) {
			Logger.error(e);
			finish(false);
		}
	}

	/**
	 * Reports the send result once; a stopped operation reports nothing.
	 */
	final void finish(boolean sent) {
		// destroy runs before the stopped check, so the receiver is removed even when no result is
		// reported.
		destroy();
		if (stopped) {
			return;
		}
		stopped = true;
		if (!additional) {
			getTransaction().dismissProgressDialog();
		}
		// With no listener set, the result is dropped after the dialog step.
		if (getListener() != null) {
			if (sent) {
				getListener().onCompleted();
			} else {
				getListener().onFailed();
			}
		}
	}

	@Override
	public void stop() {
		// stopped is set before destroy, so a later finish reports nothing.
		stopped = true;
		destroy();
	}

	@Override
	public void destroy() {
		// A null receiver means none is registered or it has already been removed.
		if (receiver != null) {
			getTransaction().getContext().getApplicationContext().unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * pause, resume and recreate do nothing; the send and its broadcast do not depend on them.
	 */
	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void recreate() {
	}

	/**
	 * Receives the radio's result for the sent SMS.
	 */
	static class SmsSentReceiver extends BroadcastReceiver {

		/**
		 * Receiving the broadcast calls back into this operation's finish.
		 */
		final SmsSendOperation operation;

		SmsSentReceiver(SmsSendOperation operation) {
			this.operation = operation;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug("SMS sent with result " + getResultCode() + ".", TAG);
			// Any result code other than RESULT_OK counts as failed.
			operation.finish(getResultCode() == Activity.RESULT_OK);
		}
	}
}
