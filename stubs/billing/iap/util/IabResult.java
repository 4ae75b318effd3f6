/* Part of the billing stand-in (see IabHelper): a response code and its message. */
package iap.util;

public class IabResult
{
    private final int response;
    private final String message;

    public IabResult(int response, String message)
    {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() { return response == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    public String toString() { return "IabResult: " + message + " (response: " + response + ")"; }
}
