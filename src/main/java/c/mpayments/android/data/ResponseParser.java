/*
 * Turns JSON response text into price, subscription, purchase, payment and SMS model objects
 * through static methods that share one set of key constants. Each public parser returns null for
 * empty text, parses it with org.json, and copies only the keys that are present into a fresh
 * model, so absent keys leave that model's defaults. Some parsers throw JSONException when a
 * required key such as "status" is missing. parsePriceOption and parsePriceInterval parse single
 * array elements for the list-building parsers, while joinResponses goes the other way and builds
 * bracketed array text from PurchaseResponse objects.
 */
package c.mpayments.android.data;

import android.text.TextUtils;

import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.data.model.SubscriptionInterval;
import c.mpayments.android.data.model.ConfirmationResponse;
import c.mpayments.android.data.model.PaymentResponse;
import c.mpayments.android.data.model.PriceModel;
import c.mpayments.android.data.model.PriceOption;
import c.mpayments.android.data.model.PurchaseStatus;
import c.mpayments.android.data.model.SmsMessageInfo;
import c.mpayments.android.data.model.SubscriptionInfo;
import mpayments.android.util.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
	/**
	 * JSON key names. org.json lookups are case-sensitive, so a _LOWER constant and its camel-case
	 * partner (for example "transactionid" and "transactionId") match different keys, and each
	 * parser uses only the spelling its response carries.
	 */
	private static final String KEY_ERROR_MESSAGE = "errorMessage";
	private static final String KEY_MCC = "mcc";
	private static final String KEY_MNC = "mnc";
	private static final String KEY_TRANSACTION_ID_LOWER = "transactionid";
	private static final String KEY_TRANSACTION_ID = "transactionId";
	private static final String KEY_API_KEY_LOWER = "apikey";
	private static final String KEY_API_KEY = "apiKey";
	private static final String KEY_ACTION = "action";
	private static final String KEY_CURRENCY_SIGN = "currencySign";
	private static final String KEY_CLIENT_ID_LOWER = "clientid";
	private static final String KEY_PARAMS = "params";
	private static final String KEY_SERVICE_NAME = "serviceName";
	private static final String KEY_MERCHANT_NAME = "merchantName";
	private static final String KEY_COUNTRIES = "countries";
	private static final String KEY_MCCS = "mccs";
	private static final String KEY_MNOS = "mnos";
	private static final String KEY_MNCS = "mncs";
	private static final String KEY_PRICES = "prices";
	private static final String KEY_BILLING_TYPE = "billingType";
	private static final String KEY_KEYWORD = "keyword";
	private static final String KEY_SHORTCODE_LOWER = "shortcode";
	private static final String KEY_NAME = "name";
	private static final String KEY_PACKAGES = "packages";
	private static final String KEY_CURRENCY = "currency";
	private static final String KEY_ITEM = "item";
	private static final String KEY_STATUS = "status";
	private static final String KEY_SESSION_STATUS = "sessionStatus";
	private static final String KEY_MERCHANT = "merchant";
	private static final String KEY_SUPPORT = "support";
	private static final String KEY_UUID = "uuid";
	private static final String KEY_INTERVAL = "interval";
	private static final String KEY_INTERVALS = "intervals";

	/**
	 * Keys read from single price or interval entries by parsePriceOption and parsePriceInterval.
	 */
	private static final String KEY_ID = "id";
	private static final String KEY_UNIT = "unit";
	private static final String KEY_AMOUNT = "amount";
	private static final String KEY_PRICE = "price";
	private static final String KEY_OPERATOR_CODE = "operatorCode";
	private static final String KEY_OPERATOR_NAME = "operatorName";
	private static final String KEY_TYPE = "type";
	private static final String KEY_COUNTRY = "country";

	/**
	 * Keys read from payment, confirmation and SMS status responses.
	 */
	private static final String KEY_URL = "url";
	private static final String KEY_URL_REDIRECT = "urlRedirect";
	private static final String KEY_FLOW = "flow";
	private static final String KEY_SHORT_CODE = "shortCode";
	private static final String KEY_SMS_BODY = "smsBody";
	private static final String KEY_MT_SHORT_CODE = "mtShortCode";
	private static final String KEY_MESSAGE = "message";

	/**
	 * Builds one PriceOption from an element of a "prices" or "packages" array, setting only the
	 * fields whose keys are present. Numeric fields also skip explicit JSON nulls, so a null id,
	 * amount or price leaves the PriceOption default instead of throwing from getInt or getDouble.
	 */
	private static PriceOption parsePriceOption(JSONObject obj)
			throws JSONException {
		if (obj == null)
			return null;
		PriceOption opt = new PriceOption();
		if (obj.has(KEY_ID) && !obj.isNull(KEY_ID))
			opt.setId(obj.getInt(KEY_ID));
		if (obj.has(KEY_UNIT))
			opt.setUnit(obj.getString(KEY_UNIT));
		if (obj.has(KEY_AMOUNT) && !obj.isNull(KEY_AMOUNT))
			opt.setAmount(obj.getInt(KEY_AMOUNT));
		if (obj.has(KEY_PRICE) && !obj.isNull(KEY_PRICE))
			opt.setPrice(obj.getDouble(KEY_PRICE));
		if (obj.has(KEY_CURRENCY))
			opt.setCurrency(obj.getString(KEY_CURRENCY));
		if (obj.has(KEY_BILLING_TYPE))
			opt.setBillingType(obj.getString(KEY_BILLING_TYPE));

		if (obj.has(KEY_KEYWORD))
			opt.setKeyword(obj.getString(KEY_KEYWORD));

		// The lowercase key is read first and the camel-case key second, so when both exist and
		// "shortCode" is non-null, "shortCode" wins.
		if (obj.has(KEY_SHORTCODE_LOWER))
			opt.setShortCode(obj.getString(KEY_SHORTCODE_LOWER));
		if (obj.has(KEY_SHORT_CODE) && !obj.isNull(KEY_SHORT_CODE))
			opt.setShortCode(obj.getString(KEY_SHORT_CODE));
		if (obj.has(KEY_OPERATOR_CODE) && !obj.isNull(KEY_OPERATOR_CODE))
			opt.setOperatorCode(obj.getString(KEY_OPERATOR_CODE));
		if (obj.has(KEY_OPERATOR_NAME) && !obj.isNull(KEY_OPERATOR_NAME))
			opt.setOperatorName(obj.getString(KEY_OPERATOR_NAME));
		if (obj.has(KEY_CURRENCY_SIGN) && !obj.isNull(KEY_CURRENCY_SIGN))
			opt.setCurrencySign(obj.getString(KEY_CURRENCY_SIGN));

		// The payment method defaults to "mobile" when "type" is absent or null. Otherwise it is
		// lowercased with Locale.US, so "WALLET" becomes "wallet", which is the exact value
		// parsePackagesStatus checks. Locale.US keeps the result the same on devices with a
		// Turkish default locale.
		opt.setPaymentMethod((obj.has(KEY_TYPE) && !obj.isNull(KEY_TYPE)) ? obj
				.getString(KEY_TYPE).toLowerCase(Locale.US) : "mobile");
		if (obj.has(KEY_COUNTRY) && !obj.isNull(KEY_COUNTRY))
			opt.setCountry(obj.getString(KEY_COUNTRY));
		return opt;
	}

	/**
	 * Picks the price list for the operator given by mcc/mnc. Codes are compared
	 * case-insensitively. A null or unmatched mcc yields STATUS_UNSUPPORTED_COUNTRY. A matched
	 * mcc with no matching mnc yields STATUS_UNSUPPORTED_MNO. A missing "countries" or
	 * "apiKey" throws. So does a missing "mccs", "mnos", "mncs" or "prices" array on any entry the
	 * search reaches.
	 */
	public static PriceModel parseServiceInfo(String response, String mcc,
			String mnc) throws JSONException {
		// Empty or null text gives null rather than a PriceModel, so callers must tell "no
		// response" apart from "unsupported".
		if (TextUtils.isEmpty(response))
			return null;
		JSONObject object = new JSONObject(response);
		PriceModel info = new PriceModel();
		if (!object.has(KEY_COUNTRIES) || !object.has(KEY_API_KEY))
			throw new JSONException("Bad JSON format");
		JSONArray countries = object.getJSONArray(KEY_COUNTRIES);
		// The apiKey is set before the search, so it is present on the returned model whatever
		// status the search ends with.
		info.setApiKey(object.getString(KEY_API_KEY));
		// set when a country matched the mcc but none of its operators matched the mnc
		boolean mccFound = false;
		// A linear search over countries, then their mcc codes, then operators, then mnc codes.
		// The first mnc match returns at once, so later countries or operators that list the same
		// codes are never looked at. For example, with countries [{mccs:["X1"],
		// mnos:[{mncs:["Y1"], prices:[...]}]}], the arguments ("x1","y1") match through
		// equalsIgnoreCase and return STATUS_SERVICE_AVAILABLE, while ("X1","Y2") finishes every
		// loop with mccFound true and gives STATUS_UNSUPPORTED_MNO.
		for (int i = 0; i < countries.length(); ++i) {
			JSONObject country = countries.getJSONObject(i);
			JSONArray mccs = country.getJSONArray(KEY_MCCS);
			for (int j = 0; j < mccs.length(); ++j) {
				if (mccs.getString(j).equalsIgnoreCase(mcc)) {
					JSONArray mnosArray = country.getJSONArray(KEY_MNOS);
					for (int k = 0; k < mnosArray.length(); ++k) {
						JSONObject mno = mnosArray.getJSONObject(k);
						JSONArray mncs = mno.getJSONArray(KEY_MNCS);
						for (int l = 0; l < mncs.length(); ++l) {
							if (mncs.getString(l).equalsIgnoreCase(mnc)) {
								// The service and merchant names come from the top-level object,
								// and are read only once a match is found.
								if (object.has(KEY_SERVICE_NAME))
									info.setServiceName(object.getString(KEY_SERVICE_NAME));
								if (object.has(KEY_MERCHANT_NAME))
									info.setMerchantName(object.getString(KEY_MERCHANT_NAME));
								JSONArray pricesArray = mno
										.getJSONArray(KEY_PRICES);
								List<PriceOption> prices = new ArrayList<PriceOption>();
								List<PriceOption> pricesWallet = new ArrayList<PriceOption>();
								// The prices keep the server's order and are not split by payment
								// method. Every entry goes into the mobile list, and the wallet
								// list is set empty.
								for (int m = 0; m < pricesArray.length(); ++m) {
									prices.add(parsePriceOption(pricesArray
											.getJSONObject(m)));
								}
								info.setMobilePackages(prices);
								info.setWalletPackages(pricesWallet);
								info.setStatus(Constants.STATUS_SERVICE_AVAILABLE);
								return info;
							}
						}
					}
					mccFound = true;
				}
			}
		}
		info.setStatus(mccFound ? Constants.STATUS_UNSUPPORTED_MNO
				: Constants.STATUS_UNSUPPORTED_COUNTRY);
		return info;
	}

	/**
	 * Joins each element's toString output with commas inside square brackets. An empty list
	 * returns null rather than "[]". Repeated string concatenation makes the cost grow with the
	 * square of the total length.
	 */
	public static String joinResponses(ArrayList<PurchaseResponse> responses) {
		if (responses.size() == 0)
			return null;
		String result = "[";
		for (PurchaseResponse response : responses)
			result += response.toString() + ",";
		if (result.length() > 1) // trim trailing comma
			result = result.substring(0, result.length() - 1);
		result += "]";
		return result;
	}

	/**
	 * Reads a JSON array of purchase objects using lowercase key spellings, for example "apikey",
	 * "clientid" and "transactionid". A missing key leaves that field unset on its
	 * PurchaseResponse, and a non-object element throws from getJSONObject. An empty array yields
	 * an empty list, not null.
	 */
	public static ArrayList<PurchaseResponse> parsePurchaseResponses(
			String responses) throws JSONException {
		if (TextUtils.isEmpty(responses))
			return null;
		JSONArray array = new JSONArray(responses);
		ArrayList<PurchaseResponse> result = new ArrayList<PurchaseResponse>();
		for (int i = 0; i < array.length(); ++i) {
			JSONObject object = array.getJSONObject(i);
			PurchaseResponse response = new PurchaseResponse();
			if (object.has(KEY_API_KEY_LOWER))
				response.setApiKey(object.getString(KEY_API_KEY_LOWER));
			if (object.has(KEY_CLIENT_ID_LOWER))
				response.setClientId(object.getString(KEY_CLIENT_ID_LOWER));
			if (object.has(KEY_CURRENCY))
				response.setCurrency(object.getString(KEY_CURRENCY));
			if (object.has(KEY_INTERVAL))
				response.setInterval(object.getInt(KEY_INTERVAL));
			if (object.has(KEY_AMOUNT))
				response.setItemAmount(object.getInt(KEY_AMOUNT));
			if (object.has(KEY_NAME))
				response.setItemName(object.getString(KEY_NAME));
			if (object.has(KEY_PRICE))
				response.setPrice(object.getDouble(KEY_PRICE));
			if (object.has(KEY_TRANSACTION_ID_LOWER))
				response.setTransactionId(object
						.getString(KEY_TRANSACTION_ID_LOWER));
			result.add(response);
		}
		return result;
	}

	/**
	 * Builds one SubscriptionInterval, skipping null id and price values. "interval" is read as a
	 * string here, while parsePurchaseResponses reads a key of the same name as an int.
	 */
	private static SubscriptionInterval parsePriceInterval(JSONObject obj)
			throws JSONException {
		if (obj == null)
			return null;
		SubscriptionInterval opt = new SubscriptionInterval();
		if (obj.has(KEY_ID) && !obj.isNull(KEY_ID))
			opt.setId(obj.getInt(KEY_ID));
		if (obj.has(KEY_INTERVAL))
			opt.setInterval(obj.getString(KEY_INTERVAL));
		if (obj.has(KEY_PRICE) && !obj.isNull(KEY_PRICE))
			opt.setPrice(obj.getDouble(KEY_PRICE));
		return opt;
	}

	/**
	 * Throws when "status" is missing. Any status other than STATUS_PACKAGES_OK returns a model
	 * holding only that status, with no names or packages.
	 */
	public static PriceModel parsePackagesStatus(String response)
			throws JSONException {
		if (TextUtils.isEmpty(response))
			return null;
		JSONObject object = new JSONObject(response);
		PriceModel info = new PriceModel();
		if (!object.has(KEY_STATUS))
			throw new JSONException("Bad JSON format");
		info.setStatus(object.getString(KEY_STATUS));
		if (info.getStatus().equals(Constants.STATUS_PACKAGES_OK)) {
			PriceComparator comparator = new PriceComparator();
			if (object.has(KEY_NAME))
				info.setServiceName(object.getString(KEY_NAME));
			if (object.has(KEY_ITEM))
				info.setItemName(object.getString(KEY_ITEM));
			if (object.has(KEY_MERCHANT))
				info.setMerchantName(object.getString(KEY_MERCHANT));
			if (object.has(KEY_SUPPORT))
				info.setSupport(object.getString(KEY_SUPPORT));
			if (object.has(KEY_UUID))
				info.setUuid(object.getString(KEY_UUID));
			// When "packages" is absent, neither package list is set on the model.
			if (object.has(KEY_PACKAGES)) {
				JSONArray array = object.getJSONArray(KEY_PACKAGES);
				List<PriceOption> prices = new ArrayList<PriceOption>();
				List<PriceOption> pricesWallet = new ArrayList<PriceOption>();
				for (int i = 0; i < array.length(); ++i) {
					PriceOption opt = parsePriceOption(array.getJSONObject(i));
					// The split relies on parsePriceOption's lowercased method. Any method other
					// than "wallet", including the "mobile" default, lands in the mobile list.
					if ("wallet".equals(opt.getPaymentMethod()))
						pricesWallet.add(opt);
					else
						prices.add(opt);
				}
				// Each list is sorted on its own with the same PriceComparator, so the order of
				// entries in the server array does not carry through.
				Collections.sort(prices, comparator);
				Collections.sort(pricesWallet, comparator);
				info.setMobilePackages(prices);
				info.setWalletPackages(pricesWallet);
			}
		}
		return info;
	}

	/**
	 * Follows the same pattern as parsePackagesStatus: "status" is required, and the other fields
	 * are read only when it equals STATUS_SUBSCRIPTION_OK.
	 */
	public static SubscriptionInfo parseSubscriptionInfo(String response)
			throws JSONException {
		if (TextUtils.isEmpty(response))
			return null;
		JSONObject object = new JSONObject(response);
		SubscriptionInfo info = new SubscriptionInfo();
		if (!object.has(KEY_STATUS))
			throw new JSONException("Bad JSON format");
		info.setStatus(object.getString(KEY_STATUS));
		if (info.getStatus().equals(Constants.STATUS_SUBSCRIPTION_OK)) {
			if (object.has(KEY_NAME))
				info.setName(object.getString(KEY_NAME));
			if (object.has(KEY_CURRENCY))
				info.setCurrency(object.getString(KEY_CURRENCY));
			if (object.has(KEY_ITEM))
				info.setItem(object.getString(KEY_ITEM));
			if (object.has(KEY_MERCHANT))
				info.setMerchant(object.getString(KEY_MERCHANT));
			if (object.has(KEY_SUPPORT))
				info.setSupport(object.getString(KEY_SUPPORT));
			if (object.has(KEY_UUID))
				info.setUuid(object.getString(KEY_UUID));
			if (object.has(KEY_INTERVALS)) {
				JSONArray array = object.getJSONArray(KEY_INTERVALS);
				List<SubscriptionInterval> prices = new ArrayList<SubscriptionInterval>();
				// Each element goes through parsePriceInterval. When "intervals" is an empty
				// array, setItems is never called.
				for (int i = 0; i < array.length(); ++i) {
					prices.add(parsePriceInterval(array.getJSONObject(i)));
					info.setItems(prices);
				}
			}
		}
		return info;
	}

	/**
	 * Unlike parsePurchaseStatus, a missing "status" does not throw here. It leaves the status
	 * unset, so callers must allow for that.
	 */
	public static ConfirmationResponse parsePaymentStatus(String statusString)
			throws JSONException {
		if (TextUtils.isEmpty(statusString))
			return null;
		JSONObject object = new JSONObject(statusString);
		ConfirmationResponse response = new ConfirmationResponse();
		if (object.has(KEY_STATUS))
			response.setStatus(object.getString(KEY_STATUS));
		if (object.has(KEY_ERROR_MESSAGE))
			response.setErrorMessage(object.getString(KEY_ERROR_MESSAGE));
		if (object.has(KEY_TRANSACTION_ID_LOWER))
			response.setTransactionId(object.getString(KEY_TRANSACTION_ID_LOWER));
		if (object.has(KEY_CLIENT_ID_LOWER))
			response.setClientId(object.getString(KEY_CLIENT_ID_LOWER));
		if (object.has(KEY_URL_REDIRECT))
			response.setRedirectUrl(object.getString(KEY_URL_REDIRECT));
		// "params" is read with getString, so the model holds it as text even when the JSON holds
		// a nested value.
		if (object.has(KEY_PARAMS))
			response.setParams(object.getString(KEY_PARAMS));
		return response;
	}

	/**
	 * Parse data from response to {@link PaymentResponse}.
	 * 
	 * @param responseString
	 *            response data to be parsed
	 * @throws JSONException
	 */
	public static PaymentResponse parsePaymentResponse(String responseString)
			throws JSONException {
		if (TextUtils.isEmpty(responseString))
			return null;
		JSONObject object = new JSONObject(responseString);
		PaymentResponse response = new PaymentResponse();
		if (object.has(KEY_MESSAGE)) {
			response.setMessage(object.getString(KEY_MESSAGE));
		}
		if (object.has(KEY_URL)) {
			response.setUrl(object.getString(KEY_URL));
		}
		if (object.has(KEY_STATUS)) {
			response.setStatus(object.getString(KEY_STATUS));
		}
		if (object.has(KEY_TRANSACTION_ID_LOWER)) {
			response.setTransactionId(object.getString(KEY_TRANSACTION_ID_LOWER));
		}
		if (object.has(KEY_FLOW)) {
			response.setFlow(object.getString(KEY_FLOW));
		}
		// The short codes are skipped when they are explicitly null as well as when they are
		// absent, so the model's default is kept in either case.
		if (object.has(KEY_SHORT_CODE) && !object.isNull(KEY_SHORT_CODE)) {
			response.setShortCode(object.getString(KEY_SHORT_CODE));
		}
		if (object.has(KEY_MT_SHORT_CODE) && !object.isNull(KEY_MT_SHORT_CODE)) {
			response.setMtShortCode(object.getString(KEY_MT_SHORT_CODE));
		}
		return response;
	}

	/**
	 * "status" is required. This parser reads the camel-case "transactionId" key but the lowercase
	 * "apikey" key, so a response must use exactly these spellings.
	 */
	public static SmsMessageInfo parseSmsStatus(String response)
			throws JSONException {
		if (TextUtils.isEmpty(response))
			return null;
		JSONObject object = new JSONObject(response);
		SmsMessageInfo info = new SmsMessageInfo();
		if (!object.has(KEY_STATUS))
			throw new JSONException("Bad JSON format");
		if (object.has(KEY_STATUS))
			info.setStatus(object.getString(KEY_STATUS));
		if (object.has(KEY_MESSAGE))
			info.setMessage(object.getString(KEY_MESSAGE));
		if (object.has(KEY_SESSION_STATUS))
			info.setSessionStatus(object.getString(KEY_SESSION_STATUS));
		if (object.has(KEY_MCC))
			info.setMcc(object.getString(KEY_MCC));
		if (object.has(KEY_MNC))
			info.setMnc(object.getString(KEY_MNC));
		if (object.has(KEY_TRANSACTION_ID))
			info.setTransactionId(object.getString(KEY_TRANSACTION_ID));
		if (object.has(KEY_API_KEY_LOWER))
			info.setApiKey(object.getString(KEY_API_KEY_LOWER));
		if (object.has(KEY_ACTION))
			info.setAction(object.getString(KEY_ACTION));
		if (object.has(KEY_FLOW))
			info.setFlow(object.getString(KEY_FLOW));
		// A null shortCode or mtShortCode is skipped, keeping the SmsMessageInfo default.
		if (object.has(KEY_SHORT_CODE) && !object.isNull(KEY_SHORT_CODE))
			info.setShortCode(object.getString(KEY_SHORT_CODE));
		if (object.has(KEY_MT_SHORT_CODE) && !object.isNull(KEY_MT_SHORT_CODE))
			info.setMtShortCode(object.getString(KEY_MT_SHORT_CODE));
		if (object.has(KEY_SMS_BODY))
			info.setSmsBody(object.getString(KEY_SMS_BODY));
		if (object.has(KEY_URL_REDIRECT))
			info.setRedirectUrl(object.getString(KEY_URL_REDIRECT));
		return info;
	}

	/**
	 * Reads the same keys as parsePaymentStatus into a PurchaseStatus, but throws JSONException
	 * when "status" is missing instead of returning a model without one.
	 */
	public static PurchaseStatus parsePurchaseStatus(String statusString)
			throws JSONException {
		if (TextUtils.isEmpty(statusString))
			return null;
		JSONObject object = new JSONObject(statusString);
		PurchaseStatus status = new PurchaseStatus();
		if (!object.has(KEY_STATUS))
			throw new JSONException("Bad JSON format");
		// The status is copied as given. No check is made against any known status constant.
		status.setStatus(object.getString(KEY_STATUS));
		if (object.has(KEY_ERROR_MESSAGE))
			status.setErrorMessage(object.getString(KEY_ERROR_MESSAGE));
		if (object.has(KEY_TRANSACTION_ID_LOWER))
			status.setTransactionId(object.getString(KEY_TRANSACTION_ID_LOWER));
		if (object.has(KEY_CLIENT_ID_LOWER))
			status.setClientId(object.getString(KEY_CLIENT_ID_LOWER));
		if (object.has(KEY_URL_REDIRECT))
			status.setRedirectUrl(object.getString(KEY_URL_REDIRECT));
		if (object.has(KEY_PARAMS))
			status.setParams(object.getString(KEY_PARAMS));
		return status;
	}
}
