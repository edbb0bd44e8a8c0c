/*
 * Runs on a worker thread, performs the payment initialization request and reports the outcome by
 * sending bare message codes to the operation's handler. It builds one ApiRequest with price,
 * carrier or phone, language and client parameters, and decides from an MCC list whether silent
 * billing is switched off. It then posts that same request repeatedly, sleeping between tries. A
 * success with a transaction id, a terminal error status, an interrupt or running out of tries
 * each end the run with one message; any other status, an empty reply or an exception leads to
 * another try. It shares timestamp, waitDialogRef and paymentModel with the handler and the dialog
 * listeners.
 */
package c.mpayments.android.operation.purchase;

import android.text.TextUtils;
import android.widget.Toast;

import mpayments.android.util.ApiRequest;
import mpayments.android.util.CarrierInfo;
import mpayments.android.util.CommonUtils;
import mpayments.android.util.HttpClient;
import mpayments.android.util.Logger;
import mpayments.android.util.PaymentResponseModel;
import mpayments.android.util.ResourceLoader;

import c.mpayments.android.data.ResponseParser;
import c.mpayments.android.data.model.ApiErrorCode;
import c.mpayments.android.data.model.PriceOption;

import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONException;

class PaymentInitializer implements Runnable
{
    final PaymentInitializationOperation operation;

    PaymentInitializer( final PaymentInitializationOperation operation )
    {
        this.operation = operation;
    }

    @Override
    public void run()
    {
        // Start of the waiting period. The wait-dialog check after each failed try measures from
        // here, and the Wait and Back handlers move it forward to restart the count.
        this.operation.timestamp = System.currentTimeMillis();

        final PriceOption priceOption = this.operation.getTransaction().getPriceOption();

        Locale locale = this.operation.getTransaction().getContext().getResources().getConfiguration().locale;

        if( TextUtils.isEmpty( locale.getLanguage() ) == true )
        {
            Logger.debug( "Language string is empty. Falling back to default: 'EN'",
                    "PaymentInitializationOperation" );
        }
        final String apiKey = this.operation.getTransaction().getRequest().getApiKey();
        final String mcc = CarrierInfo.getMcc();
        final String mnc = CarrierInfo.getMnc();
        // Example: a device language "de" gives "DE" and an empty language gives "EN". A non-empty
        // ResourceLoader.currentLocale then replaces either value as it stands, without
        // upper-casing.
        String language = ( TextUtils.isEmpty( locale.getLanguage() ) == false ) ? locale.getLanguage().toUpperCase(
                Locale.ENGLISH ) : "EN";
        if( TextUtils.isEmpty( ResourceLoader.currentLocale ) == false )
        {
            language = ResourceLoader.currentLocale;
        }
        final String clientId = this.operation.getTransaction().getRequest().getClientId();
        final String phoneNumber = this.operation.getTransaction().getPhoneNumber();

        // The request object is kept on the operation and each parameter below is added once, so
        // every retry posts the same parameters.
        if( this.operation.transaction.isSslDisabled() == true )
        {
            this.operation.httpClient = new ApiRequest( this.operation.getTransaction()
                    .getContext(), "http://api.acmepay.example/api/payment/1_2/transaction/" );
        }
        else
        {
            this.operation.httpClient = new ApiRequest( this.operation.getTransaction()
                    .getContext(), "https://api.acmepay.example/api/payment/1_2/transaction/" );
        }
        // A null price, or exactly -1.0, counts as no preset price. Otherwise the price is sent
        // through Double.toString, so 0.99 becomes "0.99", and the price option is not consulted.
        if( this.operation.price != null && Double.compare( this.operation.price.doubleValue(), -1.0 ) != 0 )
        {
            Logger.debug(
                    "Pre-selected price: " + Double.toString( this.operation.price.doubleValue() ),
                    "PaymentInitializationOperation" );

            this.operation.httpClient.addParameter( "price", Double.toString( this.operation.price.doubleValue() ) );
            /* SoftBank Japan */
            if( mcc.equalsIgnoreCase( "440" ) )
            {
                this.operation.httpClient.addParameter( "paymenttype", "wallet" );
                this.operation.httpClient.addParameter( "wallet", "SOFTBANK" );
            }

        }
        else
        {
            // Without a preset price, the transaction's price option must be set. Its id is always
            // sent, while country and operator code go along only for the wallet payment method.
            final String priceId = priceOption.getId().toString();
            final String country = priceOption.getCountry();
            final String wallet = priceOption.getOperatorCode();

            this.operation.httpClient.addParameter( "priceid", priceId );
            if( "wallet".equals( priceOption.getPaymentMethod() ) )
            {
                this.operation.httpClient.addParameter( "country", country );
                this.operation.httpClient.addParameter( "wallet", wallet );
            }
        }

        this.operation.httpClient.addParameter( "apikey", apiKey );
        // With no phone number, the carrier is sent as MCC followed by MNC, so "123" and "45" give
        // "12345". Otherwise the number converted by CommonUtils is sent instead.
        if( phoneNumber == null )
        {
            this.operation.httpClient.addParameter( "mccmnc", mcc + mnc );
        }
        else
        {
            String phone = CommonUtils.toInternationalNumber( phoneNumber );
            // A number that cannot be converted ends the run at once with failure code 2, before
            // any request is made. The transaction's phone number is then cleared to an empty
            // string.
            if( phone == null )
            {
                Logger
                        .debug(
                                "There is no prefix for mcc: '" + mcc
                                        + "'. Sending 'OPERATION_FAILED' message.",
                                "PaymentInitializationOperation" );
                this.operation.handler
                        .sendEmptyMessage( 2 );
                this.operation.getTransaction().setPhoneNumber( "" );
                return;
            }
            this.operation.httpClient.addParameter( "msisdn", phone );

        }
        this.operation.httpClient.addParameter( "language", language );
        this.operation.httpClient.addParameter( "clientid", clientId );
        this.operation.httpClient.addParameter( "accesschannel", "ANDROID" );

        try
        {
            // The resource holds a comma-separated MCC list. Entries are trimmed, so "a, b"
            // matches MCC "b". Any match switches silent billing off, while no match leaves the
            // flag as it was.
            final String[] array = String.format( ResourceLoader.getString( this.operation
                    .getTransaction()
                    .getContext(), "mcc_silent_billing" ) ).split( "," );
            for( final String mccCurrent : array )
            {
                if( mcc.equalsIgnoreCase( mccCurrent.trim() ) == true )
                {
                    Logger
                            .debug( "Confirmation dialog will be showed for MCC=\"" + mccCurrent + "\"",
                                "PaymentInitializationOperation" );
                    this.operation.getTransaction().setSilentBilling( false );
                }
            }
        }
        catch( final Exception e )
        {
            // Any failure to load, format or split the resource falls back to the built-in MCC
            // list below, with the same effect.
            Logger
                    .debug( "Cannot load mcc silent billing list from resource. It will be done from code",
                        "PaymentInitializationOperation" );

            if( mcc.equalsIgnoreCase( "202" ) || mcc.equalsIgnoreCase( "280" )
                    || mcc.equalsIgnoreCase( "208" ) || mcc.equalsIgnoreCase( "214" ) == true )
            {
                this.operation.getTransaction().setSilentBilling( false );
            }
        }

        // Each pass posts the request once. The loop ends early only through a return that has
        // already sent a message, so leaving it normally means every try was used.
        for( int tryCount = 0; tryCount < PaymentInitializationOperation.MAX_RETRY_COUNT; tryCount++ )
        {
            try
            {
                this.operation.httpClient.execute( HttpClient.METHOD_POST );

                // An empty response, or a parse that yields null, skips all status handling and
                // goes straight to the retry delay.
                final String response = this.operation.httpClient.getResponse();
                if( TextUtils.isEmpty( response ) == false )
                {
                    Logger.debug( response );

                    this.operation.paymentModel = ResponseParser.parsePaymentResponse( response );

                    if( this.operation.paymentModel != null )
                    {

                        Logger.debug( "Received paymentInitialization with status '" + this.operation.paymentModel
                                        .getStatus() + "'",
                                "PaymentInitializationOperation" );

                        // Thread.interrupted clears the flag as it reads it. This check only runs
                        // after a reply parsed to a non-null model; an interrupt at other times is
                        // caught by the sleep below.
                        if( Thread.interrupted() == true )
                        {
                            Logger.debug( "Thread interrupted.", "PaymentInitializationOperation" );
                            Logger.debug( "Sending 'OPERATION_CANCELED' message.",
                                "PaymentInitializationOperation" );
                            this.operation.handler
                                    .sendEmptyMessage( 4 );
                            return;
                        }

                        if( this.operation.paymentModel.getStatus().equals(
                                PaymentResponseModel.RESULT_SUCCESS ) )
                        {
                            // A success status without a transaction id is treated as failure, and
                            // no id is stored.
                            if( TextUtils.isEmpty( this.operation.paymentModel.getTransactionId() ) == true )
                            {
                                Logger.debug( "Sending 'OPERATION_FAILED' message.",
                                    "PaymentInitializationOperation" );
                                this.operation.handler
                                        .sendEmptyMessage( 2 );
                                return;
                            }
                            // The id is stored before code 1 is sent, so the completion path can
                            // read it from the transaction.
                            this.operation.getTransaction().setTransactionId(
                                    this.operation.paymentModel.getTransactionId() );
                            Logger
                                    .debug( "Sending 'OPERATION_COMPLETED' message.",
                                        "PaymentInitializationOperation" );
                            this.operation.handler
                                    .sendEmptyMessage( 1 );
                            return;
                        }
                        // A status that requires confirmation skips the error checks, and any
                        // status not named below also falls through. Both reach the retry delay,
                        // so the loop keeps polling until the status changes or the tries run out.
                        if( this.operation.paymentModel.getStatus().equals(
                                PaymentResponseModel.RESULT_CONFIRMATION_REQUIRED ) == false )
                        {
                            // These statuses end the run with failure code 2 and no retry. The
                            // parsed model stays on the operation for the handler to copy onto the
                            // transaction.
                            if( this.operation.paymentModel.getStatus().equals(
                                    PaymentResponseModel.RESULT_DUPLICATE_TRANSACTION_ERROR )
                                    || this.operation.paymentModel.getStatus().equals(
                                            PaymentResponseModel.RESULT_PRICEID_NOT_FOUND )
                                    || this.operation.paymentModel.getStatus().equals(
                                            PaymentResponseModel.RESULT_ZERO_AMOUNT_PURCHASE )
                                    || this.operation.paymentModel.getStatus().equals(
                                            PaymentResponseModel.RESULT_WRONG_PRICE_FORMAT )
                                    || this.operation.paymentModel.getStatus().equals(
                                            PaymentResponseModel.RESULT_PRICE_NOT_SET )
                                    || this.operation.paymentModel.getStatus().equals(
                                            PaymentResponseModel.RESULT_SERVER_ERROR )
                                    || this.operation.paymentModel.getStatus().equals(
                                            PaymentResponseModel.RESULT_REGISTRATION_NEEDED )
                                    || this.operation.paymentModel.getStatus().equals(
                                            PaymentResponseModel.RESULT_FRAUD )
                                    || this.operation.paymentModel.getStatus().equals(
                                            PaymentResponseModel.RESULT_NOT_AUTHORIZED_USER ) )
                            {
                                Logger.debug( "Sending 'OPERATION_FAILED' message.",
                                    "PaymentInitializationOperation" );
                                this.operation.handler
                                        .sendEmptyMessage( 2 );
                                return;
                            }
                            else if( this.operation.paymentModel.getStatus().equals(
                                    PaymentResponseModel.RESULT_INTERNATIONAL_MSISDN_REQUERED ) )
                            {
                                // A missing international number is logged with its error message
                                // and reported as a plain failure, with no toast.
                                Logger.debug( ApiErrorCode.MSISDN_REQUERED.getMessage(),
                                    "PaymentInitializationOperation" );
                                this.operation.handler
                                        .sendEmptyMessage( 2 );
                                return;
                            }
                            else if( this.operation.paymentModel.getStatus().equals(
                                    PaymentResponseModel.RESULT_INVALID_MSISDN ) )
                            {
                                Logger.debug( ApiErrorCode.INVALID_MSISDN.getMessage(),
                                    "PaymentInitializationOperation" );

                                /* a toast needs the main thread's looper */
                                this.operation.handler.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(
                                                operation.getTransaction().getContext(),
                                                ResourceLoader.getString(
                                                        operation.getTransaction().getContext(),
                                                        "invalid_phone_number" ),
                                                Toast.LENGTH_LONG ).show();
                                    }
                                } );
                                this.operation.handler
                                        .sendEmptyMessage( 2 );
                                return;
                            }
                        }
                    }
                }
            }
            catch( final SSLException e )
            {
                Logger.debug( "Error during executing SSL request.",
                    "PaymentInitializationOperation" );
                e.printStackTrace();
            }
            catch( final JSONException e )
            {
                Logger.debug( "Exception ocurred when parsing response.",
                    "PaymentInitializationOperation" );
                e.printStackTrace();
            }
            catch( final Exception e )
            {
                Logger.debug( "Exception occured when communicating with Acmepay server.",
                    "PaymentInitializationOperation" );
                e.printStackTrace();
            }

            Logger.debug( "Try #" + ( tryCount + 1 ) + " failed. Retrying after 2000ms...",
                "PaymentInitializationOperation" );

            try
            {
                // An interrupt raised during the sleep, or already pending when it starts, makes
                // it throw. That ends the run with cancel code 4 and no further tries.
                Thread.sleep( PaymentInitializationOperation.RETRY_DELAY_MS );
            }
            catch( final InterruptedException e )
            {
                Logger.debug( "Wait interrupted.", "PaymentInitializationOperation" );
                Logger.debug( "Sending 'OPERATION_CANCELED' message.",
                    "PaymentInitializationOperation" );
                this.operation.handler
                        .sendEmptyMessage( 4 );
                return;
            }

            // After the handler sets waitDialogRef, no further code 5 is sent until a listener
            // clears the reference and restarts the timestamp. The user is therefore asked again
            // only after another full period.
            if( ( System.currentTimeMillis() - this.operation.timestamp ) >= PaymentInitializationOperation.WAIT_DIALOG_TIMEOUT_MS
                    && this.operation.waitDialogRef == null )
            {
                Logger.debug( "Wait time (10000ms) exceeded.", "PaymentInitializationOperation" );
                Logger.debug( "Sending 'OPERATION_SHOW_WAIT_DIALOG' message",
                    "PaymentInitializationOperation" );
                this.operation.handler
                        .sendEmptyMessage( 5 );
            }
        }
        Logger.debug( "Reached MAX_RETRY_COUNT (50)",
            "PaymentInitializationOperation" );
        Logger.debug( "Sending 'OPERATION_FAILED' message.", "PaymentInitializationOperation" );
        // Using every try is reported as failure; paymentModel then holds whatever the last
        // successful parse stored.
        this.operation.handler.sendEmptyMessage( 2 );
    }
}
