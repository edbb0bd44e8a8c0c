/*
 * Keeps pending purchase responses in private shared preferences as a single string, parsed and
 * rebuilt through ResponseParser. savePendingResponse appends a response, removeTransactionId
 * drops entries by ID, and the getters read the list back. Each write reads, edits and commits the
 * whole list. hasPendingTransactions also counts subscriptions kept by SubscriptionService.
 */
package mpayments.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.data.Transaction;
import c.mpayments.android.data.ResponseParser;
import c.mpayments.android.flow.SubscriptionService;

import java.util.ArrayList;

import org.json.JSONException;

public class TransactionStore {

  private static final String PREFS_NAME = "c.mpayments.android";
  /**
   * Key whose value holds every pending response, joined into one string by
   * ResponseParser.joinResponses.
   */
  private static final String KEY_PURCHASE_RESPONSES = "centili.transaction.purchase.responses";
  private static final String KEY_TRANSACTION_IDS = "centili.transaction.ids";

  // will return null if no transaction ids are found
  public static String getPendingTransactionId(Transaction transaction) {
    // Returns the ID of the first stored entry, which is the oldest, because saving appends at the
    // end.
    Logger.debug("Reading transaction id...");
    Context context = transaction.getContext();
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    ArrayList<PurchaseResponse> transactions = null;
    String storedTransactions = prefs.getString(KEY_PURCHASE_RESPONSES, null);
    if (!TextUtils.isEmpty(storedTransactions)) {
      try {
        transactions = ResponseParser.parsePurchaseResponses(storedTransactions);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      Logger.debug("Found id: " + transactions.get(0).getTransactionId());
      return transactions.get(0).getTransactionId();
    }
    Logger.debug("Found no ids!");
    return null;
  }

  public static void savePendingResponse(PurchaseResponse response, Transaction transaction) {
    Logger.debug("Removing transaction id: " + response.getTransactionId());
    // The response is set on the transaction before it is persisted.
    transaction.setPurchaseResponse(response);
    ArrayList<PurchaseResponse> transactions = null;
    Context context = transaction.getContext();
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String storedTransactions = prefs.getString(KEY_PURCHASE_RESPONSES, null);

    if (!TextUtils.isEmpty(storedTransactions)) {
      try {
        transactions = ResponseParser.parsePurchaseResponses(storedTransactions);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      // With nothing stored yet, the new response starts a fresh list.
      transactions = new ArrayList<PurchaseResponse>();

    }
    // Appended with no duplicate check, so saving the same response twice stores two entries.
    transactions.add(response);

    String transactionsToStore = ResponseParser.joinResponses(transactions);
    Logger.debug("Current transaction ids: " + transactionsToStore);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(KEY_PURCHASE_RESPONSES, transactionsToStore);
    // commit writes synchronously, so the list is on disk before the method returns.
    editor.commit();
  }

  public static void removeTransactionId(String transactionId, Transaction transaction) {
    Logger.debug("Removing transaction id: " + transactionId);
    Context context = transaction.getContext();
    ArrayList<PurchaseResponse> transactions = null;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String storedTransactions = prefs.getString(KEY_PURCHASE_RESPONSES, null);
    // Nothing is changed when either the stored list or the given ID is empty.
    if (!TextUtils.isEmpty(storedTransactions) && !TextUtils.isEmpty(transactionId)) {
      try {
        transactions = ResponseParser.parsePurchaseResponses(storedTransactions);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      for (int i = 0; i < transactions.size(); i++) {

        if (transactionId.equals(transactions.get(i).getTransactionId())) {
          Logger.debug("Found pending transaction with id: " + transactionId);

          transactions.remove(i);
        }
      }
      if (transactions.size() == 0) {
        Logger.debug("There is no pending transactions.");
      }

      String json = ResponseParser.joinResponses(transactions);
      SharedPreferences.Editor editor = prefs.edit();
      // An empty joined result is stored as null, which removes the key, so hasPendingTransactions
      // then checks only subscriptions.
      editor.putString(KEY_PURCHASE_RESPONSES, TextUtils.isEmpty(json) ? null : json);
      editor.commit();
    } else {
      Logger.debug("Transaction id not found!");
    }
  }

  /** Return true if there is pending transaction */
  public static boolean hasPendingTransactions(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    String storedTransactions = prefs.getString(KEY_PURCHASE_RESPONSES, null);
    // Any non-empty stored string counts as pending without being parsed.
    if (!TextUtils.isEmpty(storedTransactions)) {
      Logger.debug("Transactions: " + storedTransactions);
      return true;
    }
    // Pending subscriptions are kept by SubscriptionService under their own key.
    return SubscriptionService.hasStoredTransactions(context);
  }

  /**
   * @return null if no pending responses are found
   */
  public static ArrayList<PurchaseResponse> getPendingResponses(Transaction transaction) {
    // Returns the parsed list in stored order, oldest first, or null when nothing is stored.
    Logger.debug("Reading transaction ids...");
    Context context = transaction.getContext();
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    ArrayList<PurchaseResponse> transactions = null;
    String storedTransactions = prefs.getString(KEY_PURCHASE_RESPONSES, null);
    if (!TextUtils.isEmpty(storedTransactions)) {
      try {
        transactions = ResponseParser.parsePurchaseResponses(storedTransactions);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      Logger.debug("Found ids:");
      for (PurchaseResponse response : transactions) {
        Logger.debug(response.getTransactionId());
      }
      return transactions;
    }
    Logger.debug("Found no ids!");
    return null;
  }
}
