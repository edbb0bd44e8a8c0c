/*
 * Loads the offline configuration text through the operation, parses it for the current MCC and
 * MNC, and posts exactly one result code to the operation's handler: 4 when the thread was
 * interrupted, 1 when the model's status equals STATUS_SERVICE_AVAILABLE, and 2 in every other
 * case, including any exception. The parsed model, which may be null, is stored on the shared
 * transaction before the interrupt check, so a run that ends in 4 still leaves it set.
 */
package c.mpayments.android.operation.purchase;

import c.mpayments.android.data.ResponseParser;
import c.mpayments.android.data.model.PriceModel;
import c.mpayments.android.data.model.PriceOption;
import mpayments.android.util.CarrierInfo;
import mpayments.android.util.Constants;
import mpayments.android.util.Logger;

/**
 * Reads the offline service configuration on a worker thread, keeps the price options it lists
 * for the SIM's MCC/MNC, and reports the outcome to the operation's handler.
 */
class ParseOfflineRunnable implements Runnable {
    final ParseOfflinePurchaseConfigurationOperation operation;

    ParseOfflineRunnable(ParseOfflinePurchaseConfigurationOperation operation) {
        this.operation = operation;
    }

    @Override
    public void run() {
        try {
            String json = this.operation.loadConfigFile();
            Logger.debug("Parsing for MCC=" + CarrierInfo.getMcc() + ", MNC=" + CarrierInfo.getMnc(), "ParseOfflinePurchaseConfigurationOperation");
            PriceModel priceModel = ResponseParser.parseServiceInfo(json, CarrierInfo.getMcc(), CarrierInfo.getMnc());
            // Every package takes the request's item name. With no model, no packages or no item
            // name, the options stay as parsed.
            if (priceModel != null && priceModel.getMobilePackages() != null && this.operation.transaction.getRequest().getItemName() != null) {
                for (PriceOption option : priceModel.getMobilePackages()) {
                    option.setItemName(this.operation.transaction.getRequest().getItemName());
                }
            }

            this.operation.transaction.setServiceInfo(priceModel);
            // Thread.interrupted also clears the flag. An interrupt that arrives after this check
            // still ends in 1 or 2, never 4.
            if (Thread.interrupted()) {
                Logger.debug("Operation interrupted.", "ParseOfflinePurchaseConfigurationOperation");
                Logger.debug("Sending 'OPERATION_CANCELED' message", "ParseOfflinePurchaseConfigurationOperation");
                this.operation.handler.sendEmptyMessage(4);
                return;
            }

            if (priceModel != null && Constants.STATUS_SERVICE_AVAILABLE.equals(priceModel.getStatus())) {
                Logger.debug("Sending 'OPERATION_COMPLETED' message.", "ParseOfflinePurchaseConfigurationOperation");
                this.operation.handler.sendEmptyMessage(1);
                return;
            }
            // A null model, or any status other than available, falls through to the failed
            // message below.
            Logger.debug("Status is '" + (priceModel == null ? null : priceModel.getStatus()) + "'.", "ParseOfflinePurchaseConfigurationOperation");
        } catch (Exception exception) {
            // A missing or unreadable file, or one the parser rejects.
            Logger.debug("Error during loading the service configuration.", "ParseOfflinePurchaseConfigurationOperation");
            exception.printStackTrace();
        }

        Logger.debug("Sending 'OPERATION_FAILED' message.", "ParseOfflinePurchaseConfigurationOperation");
        // This is reached only when no earlier branch returned, so the handler receives exactly
        // one code per run.
        this.operation.handler.sendEmptyMessage(2);
    }
}
