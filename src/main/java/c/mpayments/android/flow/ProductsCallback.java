/*
 * Runs after the service's products have been fetched and decides how the purchase proceeds. When
 * the request carries neither a price nor a package index (both -1), the product list is shown and
 * productChoiceCallback takes over. Otherwise a price option is resolved here from the service's
 * mobile and wallet packages and stored as the selected package. A test payment or payment
 * initialization then starts, just as after a user's choice. Fetch failures map the service status
 * to a specific message, and cancellation shows the canceled message.
 */
package c.mpayments.android.flow;

import c.mpayments.android.data.model.PriceOption;
import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation.purchase.PaymentInitializationOperation;
import c.mpayments.android.operation.purchase.ShowProductsOperation;
import c.mpayments.android.operation2.ShowMessageOperation;
import c.mpayments.android.operation2.TestPaymentOperation;
import mpayments.android.util.CommonUtils;
import mpayments.android.util.Constants;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

class ProductsCallback implements OperationContext {

	final OneTimePaymentFlow manager;

	ProductsCallback(OneTimePaymentFlow manager) {
		this.manager = manager;
	}

	@Override
	public void onCompleted() {
		Logger.log("Get products operation COMPLETED.");

		// calculate options or choosing options
		final Double price = this.manager.paymentModel.getRequest().getPrice();
		final int packageIndex = this.manager.paymentModel.getRequest().getPackageIndex();

		// Both values must be -1 for the list to appear. For example, a price of -1 with a package
		// index of 2 takes the pre-selection branch.
		if (Double.compare(price, -1) == 0 && (packageIndex == -1)) {
			ShowProductsOperation op = new ShowProductsOperation(this.manager.productChoiceCallback, this.manager.paymentModel);
			OneTimePaymentFlow.setCurrentOperation(this.manager, op);
			op.run();
		} else {
			// Change progress message
			String currMsg = ResourceLoader.getString(this.manager.contextRef.get(), "processing_please_wait");
			currMsg += "\n" + ResourceLoader.getString(this.manager.contextRef.get(), "processing1");
			// The listener is set before show, so a back press during the payment operations goes
			// to progressCancelListener.
			this.manager.paymentModel.getProgressDialog().setOnCancelListener(this.manager.progressCancelListener);
			this.manager.paymentModel.setProgressMessage(currMsg);
			this.manager.paymentModel.setProgressShown(true);
			this.manager.paymentModel.getProgressDialog().show();



			PriceOption option = null;
			int mobileSize = this.manager.paymentModel.getServiceInfo().getMobilePackages().size();
			int walletSize = this.manager.paymentModel.getServiceInfo().getWalletPackages().size();

			// An index is checked against the mobile list first. With 3 mobile and 5 wallet
			// packages, index 2 picks the third mobile package and index 4 picks the fifth wallet
			// package.
			if (packageIndex > -1 && packageIndex < mobileSize) {
				option = this.manager.paymentModel.getServiceInfo().getMobilePackages().get(packageIndex);
			} else if (packageIndex > -1 && packageIndex < walletSize) {
				option = this.manager.paymentModel.getServiceInfo().getWalletPackages().get(packageIndex);
			} else if (Double.compare(price, -1) != 0 && mobileSize > 0) {
				int index = CommonUtils.indexOfSellingPrice(price, this.manager.paymentModel.getServiceInfo());
				// An index below 0 leaves option null, which leads to the failure message below.
				option = index > -1 ? this.manager.paymentModel.getServiceInfo().getMobilePackages().get(index) : null;
			} else if (Double.compare(price, -1) != 0 && walletSize > 0) {
				int index = CommonUtils.indexOfPriceInAlternatives(price, this.manager.paymentModel.getServiceInfo());
				option = index > -1 ? this.manager.paymentModel.getServiceInfo().getWalletPackages().get(index) : null;
			}

			// Reached when the index fits neither list and the price matches no option, or when
			// both option lists are empty.
			if (option == null) {
				Logger.log("Pre-selection - There is no price point or package index for that service", "CentiliPaymentService");
				// Before the failure message, any current or additional operation is stopped so
				// nothing keeps running behind it. The progress dialog is dismissed only when at
				// least one of them exists.
				if (this.manager.currentOperation != null || this.manager.additionalOperation != null) {
					this.manager.paymentModel.dismissProgressDialog();
					if(this.manager.currentOperation != null) {
						Logger.log("Destroying current operation...");
						this.manager.currentOperation.stop();
					}
					if (this.manager.additionalOperation != null) {
						Logger.log("Destroying additional operation...");
						this.manager.additionalOperation.stop();
					}
				}

				ShowMessageOperation failureMessage = new ShowMessageOperation(this.manager.failureCallback, this.manager.paymentModel);
				failureMessage.setTitle(ResourceLoader.getString(this.manager.contextRef.get(), "purchase_unsuccessfull"));
				failureMessage.setMessage(ResourceLoader.getString(this.manager.contextRef.get(), "please_try_again") + "\n" + ResourceLoader.getString(this.manager.contextRef.get(), "nothing_charged_note"));
				OneTimePaymentFlow.setCurrentOperation(this.manager, failureMessage);
				failureMessage.run();
				return;
			}

			// From here the steps match ProductChoiceCallback.onCompleted, with the option already
			// stored in the payment model.
			this.manager.paymentModel.setSelectedPackage(option);

			Logger.log("Product chosen and payment confirmed.");

			if (this.manager.paymentModel.getRequest().isTestModeEnabled()){
				TestPaymentOperation op = new TestPaymentOperation(this.manager.testPaymentCallback, this.manager.paymentModel);
				OneTimePaymentFlow.setCurrentOperation(this.manager, op);
				op.run();
			}else{
				PaymentInitializationOperation op = new PaymentInitializationOperation(this.manager.paymentInitCallback, this.manager.paymentModel);
				OneTimePaymentFlow.setCurrentOperation(this.manager, op);
				op.run();
			}
		}
	}

	@Override
	public void onFailed() {
		Logger.log("Get products operation FAILED.");

		String failureTitle = ResourceLoader.getString(this.manager.contextRef.get(), "purchase_unsuccessfull");
		String failureMessage = ResourceLoader.getString(this.manager.contextRef.get(), "fetching_fail_generic");
		// Without service info the generic fetch-failure message is kept; a status matching none
		// of the four constants keeps it too.
		if (this.manager.paymentModel.getServiceInfo() != null) {
			// Statuses are compared with equals, so case must match exactly.
			if (this.manager.paymentModel.getServiceInfo().getStatus().equals(Constants.STATUS_UNSUPPORTED_MNO)) {
				failureMessage = ResourceLoader.getString(this.manager.contextRef.get(), "fetching_fail_unsupported_mno");
			} else if (this.manager.paymentModel.getServiceInfo().getStatus().equals(Constants.STATUS_UNSUPPORTED_COUNTRY)) {
				failureMessage = ResourceLoader.getString(this.manager.contextRef.get(), "fetching_fail_unsupported_country");
			} else if (this.manager.paymentModel.getServiceInfo().getStatus().equals(Constants.STATUS_UNEXISTING_SERVICE)) {
				failureMessage = ResourceLoader.getString(this.manager.contextRef.get(), "fetching_fail_unexisting_service");
			} else if (this.manager.paymentModel.getServiceInfo().getStatus().equals(Constants.STATUS_DISABLED_SERVICE)) {
				failureMessage = ResourceLoader.getString(this.manager.contextRef.get(), "fetching_fail_disabled_service");
			}
		}
		ShowMessageOperation op = new ShowMessageOperation(this.manager.failureCallback, this.manager.paymentModel);
		op.setTitle(failureTitle);
		op.setMessage(failureMessage);
		OneTimePaymentFlow.setCurrentOperation(this.manager, op);
		op.run();
	}

	@Override
	public void onCanceled() {
		Logger.log("Get products operation CANCELED.");

		// Cancellation ends at cancelCallback, whereas failure ends at failureCallback.
		ShowMessageOperation fail = new ShowMessageOperation(this.manager.cancelCallback, this.manager.paymentModel);
		fail.setTitle(ResourceLoader.getString(this.manager.contextRef.get(), "purchase_canceled"));
		fail.setMessage(ResourceLoader.getString(this.manager.contextRef.get(), "purchase_has_been_canceled") + "\n" + ResourceLoader.getString(this.manager.contextRef.get(), "nothing_charged_note"));
		OneTimePaymentFlow.setCurrentOperation(this.manager, fail);
		fail.run();
	}

}
