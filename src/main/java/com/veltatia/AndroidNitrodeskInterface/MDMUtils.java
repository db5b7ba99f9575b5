/*
 * Builds the XML command strings sent to the external mail agent: a configure command that carries
 * account credentials, and fixed commands to set policies, wipe, get policies and get logs. Only
 * the configure command takes input, and its values pass through escapeXml so that quotes or
 * markup in a password or address cannot break the single-quoted attributes.
 */
package com.veltatia.AndroidNitrodeskInterface;

import android.content.Context;

import java.util.Calendar;

/**
 * This utility file has helper routines to generate the XML required for communication with the MDM Interface.
 */

public class MDMUtils {
	/**
	 * Overwritten with the current time in milliseconds on every getConfigXML call; the XML uses
	 * the correlationID argument, not this value.
	 */
	public static String lastCorrelationID = null;
	public static String getConfigXML(String correlationID, Context ctx, String UID, String Passwd, String Email, String Server, boolean bautostart)
	{
		
		lastCorrelationID = "" + Calendar.getInstance().getTimeInMillis();
		// The domain attribute is always empty, and autostart becomes 1 or 0. A null argument
		// makes escapeXml return null, which String.format writes as the text null.
		return String.format(
				"<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='configure'><Configure correlationid='%s' " +
				"userid='%s' email='%s' password='%s' domain='%s' server='%s' deviceid='%s' devicetype='%s'  certpassword='%s' allowanyservercert='0' " +
				"autostart='%s'" +
				"><ClientCert>FOOFOOFOO</ClientCert><Policies></Policies></Configure></Command></AgentCommands>" ,
				escapeXml(correlationID),
				escapeXml(UID),
				escapeXml(Email),
				escapeXml(Passwd),
				"",
				escapeXml(Server),
				"DEVMDM124",
				"TouchDown",
				"passwd",
				(bautostart == true ? "1" : "0")
				
		);
	}

	// Escapes a value for use inside a single-quoted XML attribute
	private static String escapeXml(String value)
	{
		if (value == null) {
			return null;
		}
		// Ampersand is replaced first, so the & in the entities added afterwards is not escaped a
		// second time.
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("'", "&apos;")
				.replace("\"", "&quot;");
	}

	public static String getPoliciesXML()
	{
		return String.format("<?xml version='1.0' encoding='utf-8'?>" +
				"<AgentCommands><Command type='setpolicies'><SetPolicies><Policies><Policy name='ResetPolicies'/>" +
				"<Policy name='MaxCalendarAgeFilter' value='5'/>" +
				"</Policies></SetPolicies></Command></AgentCommands>");
	}
	
	public static String getWipeXML()
	{
		return String.format("<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='wipe'>" +
				"<Wipe></Wipe></Command></AgentCommands>");
	}
	
	public static String getGetPoliciesXML()
	{
		return String.format("<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='getpolicies'>" +
				"<GetPolicies></GetPolicies></Command></AgentCommands>");
	}


	public static String getGetLogXML()
	{
		return String.format("<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='getlogs'>" +
				"</Command></AgentCommands>");
	}
}
