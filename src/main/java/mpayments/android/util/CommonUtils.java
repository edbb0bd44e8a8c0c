/*
 * Holds stateless static helpers for the billing flow: dp conversion, price lookup in a
 * PriceModel's mobile or wallet packages, price formatting, phone number cleanup, validation and
 * international formatting, copying SMS into the system message provider, and a permission check.
 * toInternationalNumber reads the current MCC through CarrierInfo and maps it to a calling code
 * through CountryCodes.
 */
package mpayments.android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.SmsMessage;
import android.util.TypedValue;
import android.view.View;

import java.lang.reflect.Method;

import c.mpayments.android.data.model.PriceModel;
import c.mpayments.android.data.model.PriceOption;

public final class CommonUtils {
	
	public final static String TAG = "Utils";
	public final static int ONE = 1;
	public static final String PDUS_KEY = "pdus";
	/**
	 * Base URI of the SMS provider; incoming copies go here and outgoing ones to its "sent" path.
	 */
	public static final String SMS_URI = "content://sms";
	
	/**
	 * Column names of the SMS provider rows written by saveOutgoingSms and saveIncomingSms.
	 */
	public final static String COLUMN_ADDRESS = "address";
    public final static String COLUMN_PERSON = "person";
    public final static String COLUMN_DATE = "date";
    public final static String COLUMN_READ = "read";
    public final static String COLUMN_STATUS = "status";
    public final static String COLUMN_TYPE = "type";
    public final static String COLUMN_BODY = "body";
    public final static String COLUMN_SEEN = "seen";
    
	public static final int ZERO                = 0;
	/**
	 * Values for the type column: 1 files a row in the inbox, 2 among sent messages.
	 */
	public static final int SMS_TYPE_INBOX      = 1;
	public static final int SMS_TYPE_SENT       = 2;
	public static final int ZERO_VALUE = 0;
	public static final int ONE_VALUE = 1;
	
	public static int dpToPx(Context context, float dp) {
		// applyDimension scales by screen density and the cast truncates, so 10dp at density 1.5
		// gives 15 and 3.3dp gives 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    } 
	
	/**
	 * Returns the index of the first mobile package whose price equals sellingPrice exactly under
	 * Double.compare, or -1 when the model is null or nothing matches; 4.99 does not match
	 * 4.990001.
	 */
	public static int indexOfSellingPrice(Double sellingPrice, PriceModel priceModel) {
		if(priceModel == null) {
			return -1;
		}
		for (int i = 0; i < priceModel.getMobilePackages().size(); i++) {
			if (Double.compare(priceModel.getMobilePackages().get(i).getPrice().doubleValue(),
					sellingPrice.doubleValue()) == 0) {
				return i;
			}
		}
		return -1;
	}
	
	public static String formatPriceOption(PriceOption option) {
		
		// Prefers the currency sign over the currency code, so price 2.5 with sign "€" gives "2.5
		// €".
		return option.getPrice()  
				+ " " 
				+ (option.getCurrencySign() == null ? option.getCurrency() : option.getCurrencySign());
	}
	
	/**
	 * Keeps only the digits of the given string, and a leading '+'.
	 * 
	 * @param text
	 * @return the digits, prefixed with '+' if the string started with it
	 */
    public static String keepDigits(String text) {
		String result = "";
		for (int i=0;i<text.length();i++) {
			String character = text.substring(i, i+1);
			// Example: "+1 (555) 12-34" becomes "+15551234", while "00+3" becomes "003" because a
			// '+' after the first position is dropped.
			if (character.equals("+") && i==0) {
				// the + is OK only if it is in the first place.
				result += character;
			} else if ("0123456789".indexOf(character)>-1) {
				result += character;
			}
		}
		return result;
	}

    /**
     * Paste a copy of an outgoing SMS into the sent messages database.
     */
    public static void saveOutgoingSms(ContentResolver resolver, String fromNumber, String text) {
    	ContentValues values = new ContentValues();
		values.put(CommonUtils.COLUMN_ADDRESS, fromNumber);
		values.put(CommonUtils.COLUMN_TYPE, CommonUtils.SMS_TYPE_SENT);
		values.put(CommonUtils.COLUMN_BODY, text);
		try {
			// Any provider failure, including lacking write access, is caught and only logged.
			resolver.insert(Uri.parse("content://sms/sent"), values);
		} catch (Exception x) {
			Logger.debug("Error while putting outgoing sms to outbox database: " + x.getLocalizedMessage(), CommonUtils.TAG);
		}
    }

    /**
     * Paste a copy of incoming SMS into the message database.
     */
    public static void saveIncomingSms(ContentResolver resolver, SmsMessage[] msgs, String text) {
		try {
			ContentValues values = new ContentValues();

			// Address, timestamp and status come from the first PDU only; the body is the text
			// passed by the caller, which may join several parts.
			values.put(CommonUtils.COLUMN_ADDRESS, msgs[CommonUtils.ZERO].getOriginatingAddress());
			values.put(CommonUtils.COLUMN_DATE, Long.valueOf(msgs[CommonUtils.ZERO].getTimestampMillis()));
			// read and seen are both 0, so the copy appears as a new unread message.
			values.put(CommonUtils.COLUMN_READ, Integer.valueOf(CommonUtils.ZERO));
			values.put(CommonUtils.COLUMN_STATUS, Integer.valueOf(msgs[0].getStatus()));
			values.put(CommonUtils.COLUMN_TYPE, Integer.valueOf(CommonUtils.SMS_TYPE_INBOX));
			values.put(CommonUtils.COLUMN_SEEN, Integer.valueOf(CommonUtils.ZERO));
			values.put(CommonUtils.COLUMN_BODY, text);

			resolver.insert(Uri.parse(CommonUtils.SMS_URI), values);
		} catch (Exception x) {
			Logger.debug("Error while putting incoming sms to inbox database: " + x.getLocalizedMessage(), CommonUtils.TAG);
		}
    }

    public static void showScrollbarOnLeft(View view) {
        try {
            Method vspmeth = view.getClass().getMethod(
                    "setVerticalScrollbarPosition", new Class[] { int.class });
            // The method is found by reflection, so a platform without it only logs.
            vspmeth.invoke(view, View.SCROLLBAR_POSITION_LEFT);
        } catch (Exception ec) {
            Logger.debug("Cannot display scroll bar on LEFT side.", TAG);
        }
    }
    
    /**
     * Returns true unless the application's package has been denied {@code permission}
     */
    public static boolean hasPermission(String permission, Context context) {
        // Only PERMISSION_DENIED yields false; any other result counts as granted.
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_DENIED;
    }
    
    /**
     * Same exact-price search as indexOfSellingPrice, but over the wallet packages.
     */
    public static int indexOfPriceInAlternatives(Double price, PriceModel priceModel) {
		if (priceModel == null) {
			return -1;
		}
		for (int i = 0; i < priceModel.getWalletPackages().size(); i++) {
			if (Double.compare(priceModel.getWalletPackages().get(i).getPrice().doubleValue(),
					price.doubleValue()) == 0) {
				return i;
			}
		}
		return -1;
	}
    
  /**
   * Validates phone number length and format
   *  
   */  
  public static boolean isValidPhoneNumber(String numberString) {
    // An optional leading '+', then digits only, with a total of 5 to 25 characters counting the
    // '+': "+1234" passes and "1234" fails.
    return numberString.matches("\\+?[0-9]+") && numberString.length() >= 5 && numberString.length() <= 25;
  }

  /**
   * Transforms local to international number
   *
   * @param number - number to be transformed
   * @return internationalized phone number or null if the country prefix is unknown
   */
  public static String toInternationalNumber(String number) {
    // The MCC is parsed as an integer, so a default of "0" is looked up as 0; a null calling code
    // makes the method return null.
    String countryPrefix = CountryCodes.getCallingCode(Integer.parseInt(CarrierInfo.getMcc()));
    if (countryPrefix == null) {
      return null;
    }

    // The steps run in order: strip "00", remove every '+', strip the country code if present,
    // then strip one leading trunk zero. With calling code "381", "0641234567" and "+381641234567"
    // both end as "381641234567".
    if (number.startsWith("00")) {
      number = number.substring(2);
    }
    number = number.replace("+", "");

    if (number.startsWith(countryPrefix)) {
      number = number.substring(countryPrefix.length());
    }

    if (number.startsWith("0")) {
      number = number.substring(1);
    }

    return countryPrefix + number;
  }

  public static boolean isValidLength(String s) {
    // Accepts 1 to 25 characters of any kind.
    return s.length() > 0 && s.length() <= 25;
  }

}
