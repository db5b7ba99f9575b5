/*
 * Plain stand-in for a device vendor's enterprise SDK class EnterpriseDeviceManager
 * (android.app.enterprise), which no registry here serves; it holds only the members this app
 * calls. On a vendor device the app gets it from getSystemService("enterprise_policy"); this
 * stand-in registers no such service. getExchangeAccountPolicy hands out this manager's Exchange
 * account policy.
 */
package android.app.enterprise;

public class EnterpriseDeviceManager {

	private final ExchangeAccountPolicy mExchangeAccountPolicy = new ExchangeAccountPolicy();

	public ExchangeAccountPolicy getExchangeAccountPolicy() {
		return mExchangeAccountPolicy;
	}
}
