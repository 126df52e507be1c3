package com.ixmeno.lib.exchange.base.common;

/**
 * Exception in authorization procedure
 */
public class IdentException extends Exception 
{
	/**
	 * unique version identifier
	 */
	private static final long serialVersionUID = 8752851152952792030L;

	/**
	 * The message is passed to Exception unchanged and returned by getMessage().
	 */
	public IdentException(String sMessage)
	{
		super(sMessage);
	}//IdentException(String sMessage)
}
