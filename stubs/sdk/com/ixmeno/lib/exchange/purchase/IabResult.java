// Stand-in for the in-app billing helper classes (not served here): the outcome of a billing
// operation, a response code (0 = OK) and a message.
package com.ixmeno.lib.exchange.purchase;

public class IabResult
{
	private final int nResponse;
	private final String sMessage;

	public IabResult(int nResponse, String sMessage)
	{
		this.nResponse = nResponse;
		this.sMessage = sMessage;
	}

	public String getMessage()
	{
		return sMessage;
	}

	public boolean isSuccess()
	{
		return nResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + sMessage + " (response: " + nResponse + ")";
	}
}
