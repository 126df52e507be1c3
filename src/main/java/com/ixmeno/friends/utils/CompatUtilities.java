/*
 * Returns a color resource value, using Context.getColor on Android M and later and the deprecated
 * Resources.getColor on older releases.
 */
package com.ixmeno.friends.utils;

import android.content.Context;
import android.os.Build;

public class CompatUtilities {
	
	@SuppressWarnings("deprecation")
	public static int getColor(Context oContext, int nResColor){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			return oContext.getColor(nResColor);
		} else {
			return oContext.getResources().getColor(nResColor);
		}
	}

}
