package com.obvatia.config;

public interface PromoCheckListener
{
	/**
	 * Called on the UI thread once the licence server answered, or could not be reached.
	 */
	public void onPromoCheckCompleted(boolean result);
}
