/*
 * Reports whether a date lies strictly before now; a null date counts as never expiring.
 */
package com.cytatix.rpc.central.util;

import java.util.Calendar;
import java.util.Date;

public class Expired {
	
	public static Boolean isExpired(Date expiryDate) {
		if(expiryDate==null) {
			return false;
		}
		Calendar cal = Calendar.getInstance();
		return cal.getTime().after(expiryDate);
	}

}
