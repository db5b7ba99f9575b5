/*
 * Plain stand-in for a device vendor's enterprise SDK class ExchangeAccountPolicy
 * (android.app.enterprise), which no registry here serves. The app only fetches it from
 * EnterpriseDeviceManager and calls nothing on it, so it holds no members.
 */
package android.app.enterprise;

public class ExchangeAccountPolicy {
}
