/*
 * Continues an offline purchase after its configuration has been parsed by deciding how the
 * product is chosen. If the request gives neither a price nor a package index (both -1), the user
 * picks from a list. Otherwise it shows progress, finds the package by index or by price, and
 * either runs a test payment or goes on through productChoiceCallback as if the user had picked. A
 * product that cannot be found and a failed configuration both end in a failure message routed to
 * failCallback. The OfflinePaymentFlow's purchase data, operations and callbacks are shared with
 * the other callbacks.
 */
package c.mpayments.android.flow;

import c.mpayments.android.data.model.PriceOption;
import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation.purchase.ShowProductsOperation;
import c.mpayments.android.operation2.ShowMessageOperation;
import c.mpayments.android.operation2.TestPaymentOperation;
import mpayments.android.util.CommonUtils;
import mpayments.android.util.Constants;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

class OfflineConfigCallback implements OperationContext {

	final OfflinePaymentFlow offlineService;
	
	OfflineConfigCallback(OfflinePaymentFlow offlineService) {
		this.offlineService = offlineService;
	}

	@Override
	public void onCompleted() {
		
		Logger.debug("Parse offline configuration operation COMPLETED.");

        // -1 marks an unset price, just as -1 marks an unset package index.
        Double purchasePrice = offlineService.purchaseData.getRequest().getPrice();
		int purchasePackageIndex = offlineService.purchaseData.getRequest().getPackageIndex();

		// Double.compare needs an exact match with -1.0. For example, price -1.0 with index -1
		// shows the product list, while price -1.0 with index 2 takes the else branch.
		if (Double.compare(purchasePrice.doubleValue(), -1.0d) == 0 && purchasePackageIndex == -1) {
			// Neither price nor package index given: let the user pick a product.
			
			ShowProductsOperation op = new ShowProductsOperation(offlineService.productChoiceCallback, offlineService.purchaseData);
			OfflinePaymentFlow.setCurrentOperation(offlineService, op);
			op.run();
			
		} else {

			String progressText = ResourceLoader.getString(offlineService.activityRef.get(),"processing_please_wait") + "\n" + ResourceLoader.getString(offlineService.activityRef.get(),"processing1");
            // Progress is shown before the product is resolved, with cancelListener attached so
            // that the back key can stop the flow.
            offlineService.purchaseData.getProgressDialog().setOnCancelListener(offlineService.cancelListener);
			offlineService.purchaseData.setProgressMessage(progressText);
			offlineService.purchaseData.setProgressShown(true);
			offlineService.purchaseData.getProgressDialog().show();

			// packageCount bounds the package index. index is assigned exactly once, in one of
			// the two branches below.
			final int packageCount = offlineService.purchaseData.getServiceInfo().getMobilePackages().size(), index;
			
			// A valid index takes priority over the price. With 3 packages, index 1 uses package
			// 1, while index 5 or -1 falls back to the price lookup. A lookup result below 0 leads
			// to the failure branch.
			if (purchasePackageIndex > -1 && purchasePackageIndex < packageCount) {
				index = purchasePackageIndex; // >= 0 && < max_index
			} else {
				index = CommonUtils.indexOfSellingPrice(purchasePrice, offlineService.purchaseData.getServiceInfo());
			}
			
			if (index > -1) {
				// Normal state, pick and use the product.

				PriceOption product = offlineService.purchaseData.getServiceInfo().getMobilePackages().get(index);
				offlineService.purchaseData.setSelectedPackage(product);
				Logger.debug("Product chosen and payment confirmed.");
				
				// Test mode runs a simulated payment that reports to paymentCallback.
				if (offlineService.purchaseData.getRequest().isTestModeEnabled()) {
					
					TestPaymentOperation op = new TestPaymentOperation(offlineService.paymentCallback, offlineService.purchaseData);
					OfflinePaymentFlow.setCurrentOperation(offlineService, op);
					op.run();
				} else { 
					// Calling productChoiceCallback.onCompleted directly reuses the path taken
					// after a user picks, which reads the chosen product's billing type.
					offlineService.productChoiceCallback.onCompleted();
				}
			} else {
				// Invalid state, request the user to restart the transaction later.
				
				if (offlineService.currentOperation != null || offlineService.pendingOperation != null) {
					// This runs only when some operation exists. The dialog is closed, then both
					// the current and the pending operation are stopped before the failure message
					// is shown.
					offlineService.purchaseData.dismissProgressDialog();
					if (offlineService.currentOperation != null) {
						Logger.debug("Destroying current operation...");
						offlineService.currentOperation.stop();
					}
					if (offlineService.pendingOperation != null) {
						Logger.debug("Destroying additional operation...");
						offlineService.pendingOperation.stop();
					}
				}
				
				String title = ResourceLoader.getString(offlineService.activityRef.get(),"purchase_unsuccessfull");
				String message = ResourceLoader.getString(offlineService.activityRef.get(),"please_try_again") + "\n" + ResourceLoader.getString(offlineService.activityRef.get(),"nothing_charged_note"); 
				
				ShowMessageOperation op = new ShowMessageOperation(offlineService.failCallback, offlineService.purchaseData);
				op.setTitle(title);
				op.setMessage(message);

				offlineService.setOperation(op, true);
				op.run();
			}
		}
	}
	
	@Override
	public void onFailed() {

		Logger.debug("Get products operation FAILED.");

		String title = ResourceLoader.getString(offlineService.activityRef.get(),"purchase_unsuccessfull");
		String message = ResourceLoader.getString(offlineService.activityRef.get(),"fetching_fail_generic");

		// With no service info, or a status outside these four, the generic fetch-failure text
		// stays. A matched status replaces that text rather than adding to it.
		if (offlineService.purchaseData.getServiceInfo() != null) {
			if (offlineService.purchaseData.getServiceInfo().getStatus().equals(Constants.STATUS_UNSUPPORTED_MNO)) {
				message = ResourceLoader.getString(offlineService.activityRef.get(),"fetching_fail_unsupported_mno");
				Logger.debug("UNSUPPORTED MOBILE NETWORK OPERATOR");
			} else if (offlineService.purchaseData.getServiceInfo().getStatus().equals(Constants.STATUS_UNSUPPORTED_COUNTRY)) {
				message = ResourceLoader.getString(offlineService.activityRef.get(),"fetching_fail_unsupported_country");
				Logger.debug("UNSUPPORTED COUNTRY");
			} else if (offlineService.purchaseData.getServiceInfo().getStatus().equals(Constants.STATUS_UNEXISTING_SERVICE)) {
				message = ResourceLoader.getString(offlineService.activityRef.get(),"fetching_fail_unexisting_service");
			} else if (offlineService.purchaseData.getServiceInfo().getStatus().equals(Constants.STATUS_DISABLED_SERVICE)) {
				message = ResourceLoader.getString(offlineService.activityRef.get(),"fetching_fail_disabled_service");
			}
		}

		ShowMessageOperation op = new ShowMessageOperation(offlineService.failCallback, offlineService.purchaseData);
		op.setTitle(title);
		op.setMessage(message);

		offlineService.setOperation(op, true);
		op.run();
	}
	
	@Override
	public void onCanceled() {

		// A cancel from configuration parsing is treated as impossible and only logged.
		Logger.debugWithTag("Impossible state.", "CentiliOfflinePaymentService");
	}
}
