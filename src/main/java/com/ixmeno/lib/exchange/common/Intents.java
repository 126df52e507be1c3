/*
 * Intent action strings for message and config events; the fields are public and non-final.
 */
package com.ixmeno.lib.exchange.common;

/**
 * строки интентов
 */
public class Intents
{
	public static String MSG_GET_SAVED = "com.ixmeno.messages.GET_SAVED";
	public static String MSG_ON_RECEIVE = "com.ixmeno.messages.ON_SRV_MESSAGE";
	public static String CONFIG_READY = "com.ixmeno.config.READY";
}
