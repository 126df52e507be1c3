/*
 * Handles install-referrer broadcasts by URL-decoding the "referrer" extra and splitting it into
 * name-value pairs. The pairs are stored as UTM data on Passport, and then ExchangeLib is pinged.
 * Intents with no extras, or without that key, change nothing.
 */
package com.ixmeno.lib.exchange.utm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixmeno.lib.exchange.ExchangeLib;
import com.ixmeno.lib.exchange.base.common.Passport;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/** Обработчик широковещательных сообщений с http-данными об источнике инсталяции */
public class UtmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent oIntent) {
        Bundle oExtras = oIntent.getExtras();
        if (oExtras != null) {
            for (String sKey : oExtras.keySet()) {
                if (sKey.equals("referrer")) {
                    try {
                        // The whole string is decoded before it is split, so %26 and %3D inside it
                        // act as separators below. A decoding exception only prints its stack
                        // trace and skips the store and the ping.
                        String sValue  = URLDecoder.decode(oExtras.getString(sKey), "UTF-8");
                        HashMap<String, String> oMap = getValues(sValue);
                        Passport.setUTM(oMap);
                        ExchangeLib.ping();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * получить значения аттрибутов из http-строки
     */
    private HashMap<String, String> getValues(String sParameters) {
        HashMap<String, String> oRes = new HashMap<String, String>();
        String arrPairs[] = sParameters.split("&");
        for (String sPair : arrPairs) {
            int iPos = sPair.indexOf("=");
            // A value of iPos > 0 skips pairs with no '=' or an empty name. For example,
            // "utm_source=a=b" gives key utm_source with value "a=b", while "=x" is dropped.
            if (iPos > 0)
                oRes.put(sPair.substring(0, iPos), sPair.substring(iPos+1));
        }
        return oRes;
    }
}
