package io.presage.activities.helpers;

import io.presage.activities.PresageActivity;
import io.presage.ads.AdContainer;

/**
 * Activity helper singleton. Generates an activity helper based on the the
 * advert extracted data.
 */
public class ActivityHelperFactory {

	/**
	 * The single instance of this class.
	 */
	private static ActivityHelperFactory instance = null;

	/**
	 * Default constructor.
	 */
	private ActivityHelperFactory() {
	};

	/**
	 * Obtain the factory instance.
	 * 
	 * @return The instance.
	 */
	public static ActivityHelperFactory getInstance() {
		// Created on the first call and reused after.
		if (ActivityHelperFactory.instance == null) {
			ActivityHelperFactory.instance = new ActivityHelperFactory();
		}
		return ActivityHelperFactory.instance;
	}

	/**
	 * Helper type.
	 * 
	 * <ul>
	 * <li>{@link #ACTIVITY_HELPER_TYPE_WEB_VIEW} The html case</li>
	 * <li>{@link #ACTIVITY_HELPER_TYPE_VIDEO} The video case</li>
	 * </ul>
	 */
	public enum HelperType {
		/**
		 * The web view helper for loading html data.
		 */
		ACTIVITY_HELPER_TYPE_WEB_VIEW,

		/**
		 * The video viewer helper.
		 */
		ACTIVITY_HELPER_TYPE_VIDEO
	};

	/**
	 * Get the helper type from the advert.
	 * 
	 * @param advert
	 *            The advert from which data and data type is retrieved.
	 * @return The type of helper that will render/handle the ad.
	 */
	public HelperType getHelperType(AdContainer advert) {
		// Every advert maps to the web view helper. The advert is not inspected.
		return HelperType.ACTIVITY_HELPER_TYPE_WEB_VIEW;
	}

	/**
	 * Instanciates a new helper based on input datas.
	 * 
	 * @param activity
	 *            The current activity.
	 * @param listener
	 *            The listener handed to the helper.
	 * @param advert
	 *            The advert currently used by the presage activity.
	 * @return The instance of the generated helper.
	 */
	public ActivityHelper createHelper(PresageActivity activity,
			ActivityListener listener, AdContainer advert) {
		HelperType helperType = this.getHelperType(advert);

		// The video type yields no helper, and a null helper makes AdvertActivity finish at once.
		switch (helperType) {
		case ACTIVITY_HELPER_TYPE_WEB_VIEW:
			return new WebViewHelper(HelperType.ACTIVITY_HELPER_TYPE_WEB_VIEW,
					activity, listener, advert);
		case ACTIVITY_HELPER_TYPE_VIDEO:
			return null;
		}

		// Reached only by an enum value with no case above.
		return null;
	}
}
