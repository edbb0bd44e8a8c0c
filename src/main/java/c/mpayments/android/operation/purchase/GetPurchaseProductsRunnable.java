/*
 * Worker body of the package fetch. It builds one request carrying the API key, either the country
 * or the MCC+MNC, and the access channel, then executes it up to MAX_ATTEMPTS times. Every result
 * is reported through the operation's handler, never by touching UI directly: 1 for an OK status,
 * 2 for any other status or exhausted retries, 4 for an interrupt. The parsed model is passed
 * through the operation's carrier filter and stored on the transaction before the outcome is sent.
 */
package c.mpayments.android.operation.purchase;

import android.text.TextUtils;

import c.mpayments.android.data.ResponseParser;
import c.mpayments.android.data.model.PriceModel;
import c.mpayments.android.data.model.PriceOption;
import mpayments.android.util.ApiRequest;
import mpayments.android.util.CarrierInfo;
import mpayments.android.util.Constants;
import mpayments.android.util.HttpClient;
import mpayments.android.util.Logger;

import java.util.Iterator;

import javax.net.ssl.SSLException;

import org.json.JSONException;

class GetPurchaseProductsRunnable implements Runnable {
    final GetPurchaseProductsOperation operation;

    GetPurchaseProductsRunnable(GetPurchaseProductsOperation operation) {
        this.operation = operation;
    }

    /**
     * The request's item name wins, and the model's name is used only when the request has none.
     * Every wallet and mobile package receives the same name, so both lists must be non-null here.
     */
    private void assignItemNames(PriceModel priceModel) {
        String itemName = this.operation.transaction.getRequest().getItemName();
        if (itemName == null) {
            itemName = priceModel.getItemName();
        }
        Iterator<PriceOption> iterator = priceModel.getWalletPackages().iterator();

        PriceOption option;
        while(iterator.hasNext()) {
            option = iterator.next();
            option.setItemName(itemName);
        }

        iterator = priceModel.getMobilePackages().iterator();

        while(iterator.hasNext()) {
            option = iterator.next();
            option.setItemName(itemName);
        }

    }

    @Override
    public void run() {
        Logger.info("https://api.acme.example/api/payment/1_2/packages/", "GetPurchaseProductsOperation");
        HttpClient client;
        // The transaction's SSL flag alone decides between the plain and the TLS form of the same
        // endpoint.
        if (this.operation.transaction.isSslDisabled()) {
            client = new ApiRequest(this.operation.getTransaction().getContext(), "http://api.acme.example/api/payment/1_2/packages/");
        } else {
            client = new ApiRequest(this.operation.getTransaction().getContext(), "https://api.acme.example/api/payment/1_2/packages/");
        }

        String mcc = CarrierInfo.getMcc();
        String mnc = CarrierInfo.getMnc();
        client.addParameter("apikey", this.operation.getTransaction().getRequest().getApiKey());
        // Japan is requested by country code instead of MCC/MNC
        if (mcc.equalsIgnoreCase("440")) {
            Logger.debug("Sending parameters COUNTRY=\"jp\"", "GetPurchaseProductsOperation");
            client.addParameter("country", "jp");
        } else {
            Logger.debug("Sending parameters MCC=" + mcc + ", MNC=" + mnc, "GetPurchaseProductsOperation");
            client.addParameter("mccmnc", mcc + mnc);
        }

        client.addParameter("accesschannel", "android");

        // The same client and parameters are reused for every attempt. Only a non-empty response
        // that parses to a non-null model ends the loop early.
        for(int attempt = 0; attempt < GetPurchaseProductsOperation.MAX_ATTEMPTS; ++attempt) {
            try {
                client.execute(1);
                String response = client.getResponse();
                // An empty response falls through to the retry delay without sending any message.
                if (!TextUtils.isEmpty(response)) {
                    Logger.debug(response);
                    PriceModel priceModel = ResponseParser.parsePackagesStatus(response);
                    this.operation.filterByCarrier(priceModel);
                    if (priceModel != null) {
                        // Only an OK answer carries the package lists.
                        if (Constants.STATUS_OK.equals(priceModel.getStatus())) {
                            this.assignItemNames(priceModel);
                        }

                        // The model is stored before the interrupt check, so a cancelled run still
                        // leaves the fetched info on the transaction.
                        this.operation.transaction.setServiceInfo(priceModel);
                        // Thread.interrupted() also clears the flag. An interrupt from stop() that
                        // arrives while the request is running is therefore reported as a cancel
                        // here, not as a failure.
                        if (Thread.interrupted()) {
                            Logger.debug("Operation interrupted.", "GetPurchaseProductsOperation");
                            Logger.debug("Sending 'OPERATION_CANCELED' message", "GetPurchaseProductsOperation");
                            this.operation.handler.sendEmptyMessage(4);
                            return;
                        }

                        if (Constants.STATUS_OK.equals(priceModel.getStatus())) {
                            Logger.debug("Sending 'OPERATION_COMPLETED' message.", "GetPurchaseProductsOperation");
                            this.operation.handler.sendEmptyMessage(1);
                        } else {
                            Logger.debug("Status is '" + priceModel.getStatus() + "'.", "GetPurchaseProductsOperation");
                            Logger.debug("Sending 'OPERATION_FAILED' message.", "GetPurchaseProductsOperation");
                            this.operation.handler.sendEmptyMessage(2);
                        }

                        return;
                    }
                }
            } catch (SSLException sslException) {
                Logger.debug("Error during executing SSL request.", "GetPurchaseProductsOperation");
                sslException.printStackTrace();
            } catch (JSONException jsonException) {
                Logger.debug("Error during response parsing.", "GetPurchaseProductsOperation");
                jsonException.printStackTrace();
            } catch (Exception exception) {
                Logger.debug("Unexpected exception.", "GetPurchaseProductsOperation");
                exception.printStackTrace();
            }

            Logger.debug("Try #" + (attempt + 1) + " failed. Retrying after 2000ms...", "GetPurchaseProductsOperation");

            try {
                // If stop() interrupts the thread during this sleep, the run ends with a cancel
                // message instead of trying again.
                Thread.sleep(GetPurchaseProductsOperation.RETRY_DELAY_MS);
            } catch (InterruptedException interruptedException) {
                Logger.debug("Wait interrupted.", "GetPurchaseProductsOperation");
                Logger.debug("Sending 'OPERATION_CANCELED' message", "GetPurchaseProductsOperation");
                this.operation.handler.sendEmptyMessage(4);
                return;
            }
        }

        // Reached only after all 5 attempts fail, which reports the same failure code as a non-OK
        // status.
        Logger.debug("Reached MAX_RETRY_COUNT (5)", "GetPurchaseProductsOperation");
        Logger.debug("Sending 'OPERATION_FAILED' message.", "GetPurchaseProductsOperation");
        this.operation.handler.sendEmptyMessage(2);
    }
}
