/*
 * Read-only contract for a device policy: a numeric id, a string immutable id, a name, a revision,
 * a description and a list of Property values. getProperty looks a property up by name. In Policy,
 * the implementation shown, getProperty returns null when no property has that name.
 */
package com.veltatia.android.policy;

import com.veltatia.android.utils.Property;

import java.util.List;

public interface IPolicy
{
    /**
     * Interface fields are implicitly public static final, so these labels are compile-time
     * constants shared by every implementer and caller.
     */
    String CREDENTIAL_CERTIFICATES = "Credentials Certificate"; //$NON-NLS-1$
    String CARRIER_PLAN = "Wireless Carrier Plan"; //$NON-NLS-1$
    String CUSTOM_PROPERTY = "Custom Properties"; //$NON-NLS-1$
    String EXCHANGE_MAIL = "Exchange Account"; //$NON-NLS-1$
    String FILE_PUSHING = "File"; //$NON-NLS-1$
    String POP_MAIL = "POP3 / IMAP"; //$NON-NLS-1$
    String WPA_ENTERPRISE = "WPA/WPA2 Enterprise"; //$NON-NLS-1$
    String WPA_PRESHARED_KEYS = "WPA/WPA2 using pre-shared keys"; //$NON-NLS-1$
    String OS_UPDATE = "OS Update"; //$NON-NLS-1$
    String PASSCODE = "Passcode Policy"; //$NON-NLS-1$
    String NET_RESTRICTIONS = "Network Restrictions"; //$NON-NLS-1$
    String SOFTWARE = "Software"; //$NON-NLS-1$
    String VPN_IPSEC = "VPN IPSec"; //$NON-NLS-1$
    String VPN_PPP = "VPN PPP"; //$NON-NLS-1$
    String VPN = "VPN"; //$NON-NLS-1$
    String WEBCLIP_URL = "Content Link"; //$NON-NLS-1$
    String CLIENT_BEHAVIOR = "Client Behavior"; //$NON-NLS-1$
    String APP_RESTRICTIONS = "Application Restrictions"; //$NON-NLS-1$
    String TIME_SETTINGS = "Android Time Settings"; //$NON-NLS-1$

    
    Integer getId();

    String getImmutableId();

    String getName();

    Integer getRevision();

    String getDescription();

    List<Property> getProperties();
    
    Property getProperty(String name);
}
