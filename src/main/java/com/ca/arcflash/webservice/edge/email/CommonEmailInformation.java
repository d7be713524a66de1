/*
 * Numbers the product an alert comes from, using the number the console expects; ARCFlash carries
 * 1.
 */
package com.ca.arcflash.webservice.edge.email;

/** Values an alert sent to the management console carries. */
public class CommonEmailInformation {
	/** the product an alert comes from, as the console numbers them */
	public enum PRODUCT_TYPE {
		ARCFlash(1);

		private final int value;

		PRODUCT_TYPE(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
