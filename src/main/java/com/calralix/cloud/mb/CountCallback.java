/*
 * Adapts NCMBCallback to an int count, passing 0 as the count whenever an exception is given.
 */
package com.calralix.cloud.mb;

abstract public class CountCallback extends NCMBCallback<Integer> {
	
	final void internalDone(Integer count, NCMBException e) {
		if (e == null) {
			done(count, null);
		} else {
			done(0, e);
		}
	}

	abstract public void done(int count, NCMBException e);
	
}
