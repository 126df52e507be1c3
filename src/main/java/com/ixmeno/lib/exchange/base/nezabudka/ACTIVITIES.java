/*
 * Screens whose opening EventCollectorBase reports; the constant's name() is the value sent.
 */
package com.ixmeno.lib.exchange.base.nezabudka;

/**
 * экраны, об открытии которых сообщается серверу
 */
public enum ACTIVITIES
{
	ACT_PORTAL
}
