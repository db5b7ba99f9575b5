/*
 * Holds the limits of a mobile carrier plan and how often usage is checked. An instance is built
 * either from fixed defaults in the public constructor or from a policy's properties in create.
 * create starts from a default instance and replaces five values with integers parsed from policy
 * properties, using its own fallbacks where a property is absent. A failed parse is logged and
 * ends the reading, leaving the values already applied plus constructor defaults for the rest.
 */
package com.veltatia.android.beans;

import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

/**
 * Represents the information needed to identify a mobile carrier plan.
 */
public class PlanInformation {

	/**
	 * Logger reference.
	 */
	private static Logger logger = Logger.getLogger(PlanInformation.class);

	/**
	 * The day of the month the plan resets on.
	 */
	private int resetDay;
	/**
	 * The number of voice minutes allowed in the plan.
	 */
	private int voiceMinutesAllowed;
	/**
	 * The number of data bytes allowed by the plan before a penalty is added to
	 * the monthly bill.
	 */
	private long dataBytesAllowed;
	/**
	 * The number of text characters allowed by the plan before a penalty is
	 * added to the monthly bill.
	 */
	private long textCharactersAllowed;
	/**
	 * Neither the public constructor nor create sets these, so they stay false and 0 unless the
	 * setters or the private constructor set them.
	 */
	private boolean resetMonthly;
	private int resetNumberOfDays;
	/**
	 * Percentage at which an alert applies. It is 95 from the public constructor, and create never
	 * changes it.
	 */
	private int alertPercentage;
	/**
	 * Minutes between usage queries. It is 60 by default, or 720 from create when the policy omits
	 * the property.
	 */
	private int queryPeriodMinutes;

	/**
	 * A null policy returns the constructor defaults unchanged. Each property is parsed with
	 * Integer.valueOf (the data limit with Long.valueOf), so non-numeric text or values outside
	 * that range throw, and the catch logs and returns the partly filled instance. Example: voice
	 * 300, text 500 and data abc leave voice 300, text 500, data 2500000, reset day 1 and query
	 * period 60.
	 */
	public static PlanInformation create(IPolicy policy) {
		
		PlanInformation planInformation = new PlanInformation();
		
		try {
			if (policy != null) {
				Property prop;
				// Set voice minutes allowed
				prop = policy.getProperty("policy.carrier.plan.voice.max");
				if (prop != null) {
					// Integer.valueOf on a null value throws NumberFormatException, which the
					// catch below handles like any other bad value.
					Integer value = Integer.valueOf(prop.getValue());
					planInformation.setVoiceMinutesAllowed(value);
				} else {
					planInformation.setVoiceMinutesAllowed(500);
				}
				// Set text character allowed
				prop = policy.getProperty("policy.carrier.plan.text.max");
				if ( prop != null) {
					Integer value = Integer.valueOf(prop.getValue());
					planInformation.setTextCharactersAllowed(value);
				} else {
					// This fallback differs from the constructor's 10000, so a policy without this
					// property raises the text limit to 1000000.
					planInformation.setTextCharactersAllowed(1000000);
				}
				// Set data bytes allowed
				prop = policy.getProperty("policy.carrier.plan.data.max");
				if ( prop != null) {
					// Parsed as a long, like the field, so limits above Integer.MAX_VALUE are kept.
					Long value = Long.valueOf(prop.getValue());
					planInformation.setDataBytesAllowed(value);
				} else {
					// This fallback also differs from the constructor's 2500000.
					planInformation.setDataBytesAllowed(10000000);
				}
				// Set reset day
				prop = policy.getProperty("policy.carrier.plan.reset.day");
				if ( prop != null) {
					Integer value = Integer.valueOf(prop.getValue());
					planInformation.setResetDay(value);
				} else {
					planInformation.setResetDay(1);
				}
				// Set query period
				prop = policy.getProperty("policy.carrier.plan.query.period");
				if ( prop != null) {
					Integer value = Integer.valueOf(prop.getValue());
					planInformation.setQueryPeriodMinutes(value);
				} else {
					// 12 * 60 is 720 minutes, or twelve hours, versus 60 from the constructor.
					planInformation.setQueryPeriodMinutes(12 * 60);
				}
			}
		} catch (Exception e) {
			// Any exception, including NumberFormatException from a bad value, ends the reading
			// here. Fields after the failing one keep the constructor defaults.
			logger.error("Unable to set carrier plan", e);
		}

		return planInformation;
	}
	
	/**
	 * Fixed defaults: 95 percent alert, 2500000 data bytes, 60-minute query period, reset day 1,
	 * 10000 text characters and 500 voice minutes. resetMonthly and resetNumberOfDays stay false
	 * and 0.
	 */
	public PlanInformation() {
		setAlertPercentage(95);
		setDataBytesAllowed(2500000L);
		setQueryPeriodMinutes(60);
		setResetDay(1);
		setTextCharactersAllowed(10000L);
		setVoiceMinutesAllowed(500);
	}

	/**
	 * Fully specified constructor.
	 * 
	 * @param voiceMinutesAllowedIn
	 *            The number of voice minutes allowed in the plan.
	 * @param dataBytesAllowedIn
	 *            The number of data bytes allowed by the plan before a penalty
	 *            is added to the monthly bill.
	 * @param textCharactersAllowedIn
	 *            The number of text characters allowed by the plan before a
	 *            penalty is added to the monthly bill.
	 * @param resetMonthlyIn
	 *            Whether or not the plan gets reset every month on the same day
	 *            of the month.
	 * @param resetNumberOfDaysIn
	 *            The number of days of a month until the plan resets.
	 * @param alertPercentageIn
	 *            The percentage of any one statistic to hit before an alert is
	 *            raised.
	 * @param queryPeriodInMinutesIn
	 *            The number of minutes between queries to the wireless network
	 *            to update the current statistics.
	 */
	private PlanInformation(int voiceMinutesAllowedIn, long dataBytesAllowedIn,
			long textCharactersAllowedIn, boolean resetMonthlyIn,
			int resetNumberOfDaysIn, int alertPercentageIn,
			int queryPeriodInMinutesIn) {
		// resetDay is not a parameter here, so an instance built this way has reset day 0, and
		// alertPercentage comes only from alertPercentageIn.
		super();
		this.voiceMinutesAllowed = voiceMinutesAllowedIn;
		this.dataBytesAllowed = dataBytesAllowedIn;
		this.textCharactersAllowed = textCharactersAllowedIn;
		this.resetMonthly = resetMonthlyIn;
		this.resetNumberOfDays = resetNumberOfDaysIn;
		this.alertPercentage = alertPercentageIn;
		this.queryPeriodMinutes = queryPeriodInMinutesIn;

	}

	/**
	 * Getter returning the number of voice minutes allowed.
	 * 
	 * @return The number of voice minutes allowed.
	 */
	public int getVoiceMinutesAllowed() {

		return voiceMinutesAllowed;
	}

	/**
	 * Setter setting the number of voice minutes allowed.
	 * 
	 * @param voiceMinutesAllowedIn
	 *            The number of voice minutes allowed in the plan.
	 */
	public void setVoiceMinutesAllowed(int voiceMinutesAllowedIn) {
		this.voiceMinutesAllowed = voiceMinutesAllowedIn;
	}

	/**
	 * Getter returning the number of data bytes allowed by the plan.
	 * 
	 * @return The number of data bytes allowed by the plan.
	 */
	public long getDataBytesAllowed() {
		return dataBytesAllowed;
	}

	/**
	 * Setter setting the number of data bytes allowed by the plan.
	 * 
	 * @param dataBytesAllowedIn
	 *            The number of data bytes allowed.
	 */
	public void setDataBytesAllowed(long dataBytesAllowedIn) {
		this.dataBytesAllowed = dataBytesAllowedIn;
	}

	/**
	 * Getter returning the number of text characters allowed by the plan.
	 * 
	 * @return The number of text characters allowed.
	 */
	public long getTextCharactersAllowed() {
		return textCharactersAllowed;
	}

	/**
	 * Setter specifying the number of text characters allowed by the plan.
	 * 
	 * @param textCharactersAllowedIn
	 *            The number of text characters allowed by the plan.
	 */
	public void setTextCharactersAllowed(long textCharactersAllowedIn) {
		this.textCharactersAllowed = textCharactersAllowedIn;
	}

	/**
	 * Getter returning whether or not the plan gets reset on the same day of
	 * each month.
	 * 
	 * @return Whether or not the plan gets reset on the same day of each month.
	 */
	@Deprecated
	public boolean getResetMonthly() {
		return resetMonthly;
	}

	/**
	 * Setter for the reset month value.
	 * 
	 * @param resetMonthlyIn
	 *            Whether or not the carrier plan should reset monthly.
	 */
	@Deprecated
	public void setResetMonthly(boolean resetMonthlyIn) {
		this.resetMonthly = resetMonthlyIn;
	}

	/**
	 * Getter returning the number of days in a month the plan resets on.
	 * 
	 * @return the number of days in a month to reset the carrier plan.
	 */
	@Deprecated
	public int getResetNumberOfDays() {
		return resetNumberOfDays;
	}

	/**
	 * Setter specifying the number of days in the month that the plan will
	 * reset.
	 * 
	 * @param resetNumberOfDaysIn
	 *            The number of days in a month to reset the carrier plan.
	 */
	@Deprecated
	public void setResetNumberOfDays(int resetNumberOfDaysIn) {
		this.resetNumberOfDays = resetNumberOfDaysIn;
	}

	/**
	 * Getter returning the alert percentage used for notifying the administror
	 * of an over-consumption.
	 * 
	 * @return the alert percentage used for notifying the administror of an
	 *         over-consumption.
	 */
	public int getAlertPercentage() {
		return alertPercentage;
	}

	/**
	 * Setter specifying the alert percentage to apply to any one statistic.
	 * 
	 * @param alertPercentageIn
	 *            the alert percentage used for notifying the administror of an
	 *            over-consumption.
	 */
	public void setAlertPercentage(int alertPercentageIn) {
		// Stored as given, with no check keeping it within 0 to 100.
		this.alertPercentage = alertPercentageIn;
	}

	/**
	 * Getter returning the number of minutes to query the wireless network for
	 * an update.
	 * 
	 * @return the number of minutes to query the wireless network for an
	 *         update.
	 */
	public int getQueryPeriodMinutes() {
		return this.queryPeriodMinutes;
	}

	/**
	 * Setter specifying the number of minutes to query the wireless network for
	 * an update.
	 * 
	 * @param queryPeriodMinutesIn
	 *            the number of minutes to query the wireless network for an
	 *            update.
	 */
	public void setQueryPeriodMinutes(final int queryPeriodMinutesIn) {
		this.queryPeriodMinutes = queryPeriodMinutesIn;
	}

	/**
	 * Day of the month the plan resets on. It is 1 from both the constructor and create's
	 * fallback, and any int the policy supplies is stored without a range check.
	 */
	public int getResetDay() {
		return resetDay;
	}

	public void setResetDay(int resetDay) {
		this.resetDay = resetDay;
	}
	
	
}
