/*
 * Receives handleResult outcomes: verified success, failure with error code, or cancellation.
 */
package dk.lorbelio.mobilepay.sdk;

import dk.lorbelio.mobilepay.sdk.model.FailureResult;
import dk.lorbelio.mobilepay.sdk.model.SuccessResult;

public interface ResultCallback
{
    void onSuccess(SuccessResult successResult);

    void onFailure(FailureResult failureResult);

    void onCancel();
}
