/*
 * Groups the payment types and the integer codes used for download manager state.
 */
package com.belderel.dominospizza.businesslogic;

public class Enums {
	public enum PaymentTypes {
		CASH,
		CARD
	};
	
	public class DownloadManagerState {
		public static final int InProgress = 1;
		public static final int Canceled = 2;
		public static final int Failed = 3;
	}
}
