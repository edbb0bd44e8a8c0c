package c.mpayments.android.unity;

import android.app.Activity;

import c.mpayments.android.PurchaseListener;
import c.mpayments.android.PurchaseManager;
import c.mpayments.android.PurchaseRequest;
import c.mpayments.android.PurchaseResponse;
import mpayments.android.util.Logger;

import com.unity3d.player.UnityPlayer;

/**
 * Called from Unity scripts. It builds a purchase request and reports the outcome back through
 * UnitySendMessage.
 */
public class CentiliPaymentManager {

  /**
   * Must match the name of the Unity GameObject that receives the signals, and the signal strings
   * below must match method names on it.
   */
  protected final String SINGLETON_GAME_OBJECT_NAME = "Centili Instance";
  
  /* signals from Java back to Unity */
  protected final String SIGNAL_PAYMENT_CANCELED = "SignalPaymentCanceled";
  protected final String SIGNAL_PAYMENT_SUCCESSFUL = "SignalPaymentSuccessful";
  protected final String SIGNAL_PAYMENT_PENDING = "SignalPaymentPending";
  protected final String SIGNAL_PAYMENT_FAILED = "SignalPaymentFailed";

  /* fields for response */
  public String responseClientId;
  /**
   * Unity reads these after a signal arrives. Each callback fills them before sending, and they
   * keep their previous values when a response is null.
   */
  public String responseCurrency;
  public double responsePrice;
  public String responseTransactionId;
  public int responseInterval;
  public int responseItemAmount;
  public String responseErrorMessage;
  public String responseApiKey;

  /**
   * Activity which will be used for launching the payment dialog.
   */
  private Activity activity;
  
  /**
   * Takes Object because the caller passes the activity untyped. Anything else leaves activity
   * null, and that null is then handed to startPurchase.
   */
  public CentiliPaymentManager(Object activity) {
    if (activity instanceof Activity) {
      this.activity = (Activity) activity;
    }
    else {
      Logger.d("CentiliPaymentManager: got something unexpected in constructor!");
    }
  }
  
  /**
   * Starts the payment dialog, with given payment settings.<br/><br/>
   *
   * @param flags one character per argument below; 'p' means the argument is set. The payment starts only if the first one is 'p'
   * @param apiKey the API key of the service
   * @param packageIndex index of the package to be selected
   * @param languageCode the preferred language code used to render the payment form
   * @param info a description of the virtual item being purchased
   * @param clientId unique identifier for an end-user (e.g. Google ID)
   * @param testModeEnabled enables the test mode
   * @param offlineModeEnabled enables the offline mode
   * @param price the exact price of the product
   */
  public void startPayment(String flags, String apiKey, int packageIndex, String languageCode,
    String info, String clientId,  boolean testModeEnabled, boolean offlineModeEnabled, double price){
    Logger.d("startPayment Entered");
    // Once the first flag is 'p', flags needs at least eight characters, or charAt throws
    // StringIndexOutOfBoundsException. Arguments whose flag is not 'p' are ignored, and the
    // request keeps its own defaults.
    if (flags.charAt(0) == 'p'){
      Logger.d("startPayment : apiKey present");
      PurchaseRequest request = new PurchaseRequest(apiKey);
      if (flags.charAt(1) == 'p'){
        request.setPackageIndex(packageIndex);
      }      
      if (flags.charAt(2) == 'p'){
        request.setLanguageCode(languageCode);
      }
      if (flags.charAt(3) == 'p'){
        request.setInfo(info);
      }
      if (flags.charAt(4) == 'p'){
        request.setClientId(clientId);
      }
      if (flags.charAt(5) == 'p'){
        request.setTestModeEnabled(testModeEnabled);
      }
      if (flags.charAt(6) == 'p'){
        request.setOfflineModeEnabled(offlineModeEnabled);
      }
      if (flags.charAt(7) == 'p'){
        request.setPrice(price);
      }

      // Fields are updated before the message is sent, so the Unity handler reads this response's
      // values. The message itself carries an empty string.
      PurchaseListener purchaseListener = new PurchaseListener() {
        @Override
        public void onPurchaseSuccess(PurchaseResponse response) {
          if(response != null){
            updateFields(response);
          }
          UnityPlayer.UnitySendMessage(SINGLETON_GAME_OBJECT_NAME, SIGNAL_PAYMENT_SUCCESSFUL, "");
        }
        @Override
        public void onPurchasePending(PurchaseResponse response) {
          if(response != null){
            updateFields(response);
          }
          UnityPlayer.UnitySendMessage(SINGLETON_GAME_OBJECT_NAME, SIGNAL_PAYMENT_PENDING, "");
        }
        @Override
        public void onPurchaseFailed(PurchaseResponse response) {
          if(response != null){
            updateFields(response);
          }
          UnityPlayer.UnitySendMessage(SINGLETON_GAME_OBJECT_NAME, SIGNAL_PAYMENT_FAILED, "");
        }
        @Override
        public void onPurchaseCanceled(PurchaseResponse response) {
          if(response != null){
            updateFields(response);
          }
          UnityPlayer.UnitySendMessage(SINGLETON_GAME_OBJECT_NAME, SIGNAL_PAYMENT_CANCELED, "");          
        }
      };      
      PurchaseManager.attachPurchaseListener(purchaseListener);
      Logger.d("startPayment : starting purchase");
      PurchaseManager.startPurchase(request, activity);
    }
  }
  
  /**
   * Enables or disables the debug mode of the SDK logger.
   * 
   * @param enabled if set to "true", the debug mode will be enabled
   */
  public void setDebugModeEnabled(boolean enabled){
    Logger.setDebugModeEnabled(enabled);
  }
  
  /**
   * Enables or disables the handling of pending transactions by the purchase manager.
   */
  public void setPendingTransactionHandlingEnabled(boolean enabled) {
    PurchaseManager.setPendingTransactionHandlingEnabled(enabled);
  }
  
  /**
   * Sets the Unity response field values
   */
  protected void updateFields(PurchaseResponse response){
    if(response != null){
      responseApiKey = response.getApiKey();
      responseClientId = response.getClientId();
      responsePrice = response.getPrice();
      responseCurrency = response.getCurrency();
      responseErrorMessage = response.getErrorMessage();
      responseInterval = response.getInterval();      
      responseItemAmount = response.getItemAmount();
      responseTransactionId = response.getTransactionId();
    }
  }

}
