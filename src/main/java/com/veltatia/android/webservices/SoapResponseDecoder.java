package com.veltatia.android.webservices;

import com.veltatia.android.api.ISoapConstants;
import com.veltatia.android.beans.DownloadEULAResponse;
import com.veltatia.android.beans.DownloadLicenseKeyResponse;
import com.veltatia.android.beans.GetCustomPropertiesResponse;
import com.veltatia.android.beans.InstallCertResponse;
import com.veltatia.android.beans.RegistrationResponse;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.policy.impl.Policy;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SoapResponseDecoder implements ISoapConstants {
	private static Logger logger = Logger.getLogger(SoapResponseDecoder.class);

	public static Object decodeResponse(String response) {
		// initializing the return variable
		Object toReturn = null;

		if (response != null) {
			// Spliting to obtain the operation and the string to decode
			String s[] = response.split("\\|");

			if (s.length > 1) {
				String resultType = s[0];
				String data = response.substring(resultType.length() + 1);

				if (resultType.equals("getPolicies") || resultType.equals("getContent")) {
					String errorCode = decodeErrorCode(data);
					String errorDescription = decodeErrorDescription(data);

					if (String.valueOf(0).equals(errorCode)) {
						// If everything is perfect
						// decoding policies

						toReturn = decodePolicies(data);
					} else {
						logger.error("An error occured gather policies. Code: " + errorCode + " - Description: "
								+ errorDescription);
						toReturn = null;
					}
				} else if (resultType.equals("isPolicyAvailable")) {
					toReturn = decodeBoolean(data);
				} else if (resultType.equals("setInformation")) {
					toReturn = decodeBoolean(data);
				} else if (resultType.equals("enroll") || resultType.equals("registerEx")) {
					toReturn = decodeRegistration(data);
				} else if (resultType.equals("getGoogleC2DMAccount")) {
					toReturn = decodeGetGoogleC2DMAccount(data);
				} else if (resultType.equals("setSoftwareEx")) {
					toReturn = decodeBoolean(data);
				} else if (resultType.equals("setRemovedSoftwareEx")) {
					toReturn = decodeBoolean(data);
				} else if (resultType.equals("getEULA")) {
					toReturn = decodeGetEULA(data);
				} else if (resultType.equals("getELMLicenseKey")) {
					toReturn = decodeGetLicenseKey(data);
				} else if (resultType.equals("remoteConnect")) {
					toReturn = decodeBoolean(data);
				} else if (resultType.equals("installCert")) {
					toReturn = decodeInstallCert(data);
				} else if (resultType.equals("getCustomProperties")) {
					toReturn = decodeGetCustomProperties(data);
				}
			}

		}
		return toReturn;
	}

	public static String decodeGetGoogleC2DMAccount(String s) {
		return s;
	}

	/**
	 * Decodes a boolean from a string
	 * 
	 * @param s
	 * @return result (boolean)
	 */
	public static boolean decodeBoolean(String s) {
		boolean result = false;

		if (removeSpaces(s).equals("true")) {
			result = true;
		}

		return result;
	}

	/**
	 * Decodes the Registration.
	 * 
	 * @param s
	 *            String like "class=RegistrationBean;description = ABC; error =
	 *            0; uuid = ABC"
	 * 
	 * @return new RegistrationResponse containing fields described above.
	 */

	public static RegistrationResponse decodeRegistration(String s) {
		RegistrationResponse result = null;

		if (s != null) {
			result = new RegistrationResponse();
			result.description = decodeRegistrationResponseDescription(s);
			result.uuid = decodeRegistrationResponseUUID(s);
			result.error = decodeRegistrationResponseError(s);
			result.useANS = decodeRegistrationResponseUseANS(s);
		}
		return result;
	}

	public static DownloadEULAResponse decodeGetEULA(String s) {

		DownloadEULAResponse result = null;

		if (s != null) {
			result = new DownloadEULAResponse();
			result.setEULA(decodeDownloadEULAResponseEULA(s));
			result.setError(decodeDownloadEULAResponseError(s));
		}
		return result;
	}

	public static DownloadLicenseKeyResponse decodeGetLicenseKey(String s) {

		DownloadLicenseKeyResponse result = null;

		String license = "";
		if (s != null) {
			try {
				license = CipherHelper.decipher("<LICENSE_CIPHER_KEY>", s);
			} catch (Exception e) {
				e.printStackTrace();
			}
			result = new DownloadLicenseKeyResponse();
			result.setLicenseKey(license);
		}

		return result;
	}

	/**
	 * Decodes the Registration.
	 * 
	 * @param s
	 *            String like
	 * 
	 * @return description field
	 */

	public static String decodeRegistrationResponseDescription(String s) {
		// initializing the return variable
		String description = "";

		// Cheking the param and the query
		if (s != null) {
			// Initialisation of the tokenizer with the
			// remoteConnect={description="connected"; ...
			StringTokenizer tok = new StringTokenizer(s, "{=};");

			// for each token
			while (tok.hasMoreElements()) {
				// getting the token name
				String temp = (String) tok.nextElement();
				temp = removeSpaces(temp);

				// making sure we have a next item
				if (tok.hasMoreElements()) {
					// check if this is the name we need
					if (temp.equals("description")) {
						// get the actual value after the =
						description = (String) tok.nextElement();

						// once the value is get, now the loop can be stopped
						break;
					}
				} else {
					break;
				}
			}
		}
		return description;
	}

	/**
	 * Return the uuid code
	 * 
	 * @param s
	 * @return
	 */
	public static String decodeRegistrationResponseUUID(String s) {
		String uuid = "";
		String uuidKey = "uuid=";

		int uuidStartIndex = s.indexOf(uuidKey);
		if (uuidStartIndex != -1) {
			int uuidEndIndex = s.indexOf(";", uuidStartIndex);
			if (uuidEndIndex != -1) {
				uuid = s.substring(uuidStartIndex + uuidKey.length(), uuidEndIndex);
			}
		}

		return uuid;
	}

	public static String decodeRegistrationResponseUseANS(String s) {
		String useANS = "";
		String useANSKey = "use_ans=";

		int startIndex = s.indexOf(useANSKey);
		if (startIndex != -1) {
			int endIndex = s.indexOf(";", startIndex);
			if (endIndex != -1) {
				useANS = s.substring(startIndex + useANSKey.length(), endIndex);
			}
		}

		return useANS;
	}

	/**
	 * Decodes the Registration.
	 * 
	 * @param s
	 *            String like
	 * 
	 * @return error field
	 */

	public static int decodeRegistrationResponseError(String s) {
		// initializing the return variable
		int result = 0;

		// Cheking the param and the query
		if (s != null) {
			// Initialisation of the tokenizer with the
			// remoteConnect={description="connected"; ...
			StringTokenizer tok = new StringTokenizer(s, "{=};");

			// for each token
			while (tok.hasMoreElements()) {
				// getting the token name
				String temp = (String) tok.nextElement();
				temp = removeSpaces(temp);

				// making sure we have a next item
				if (tok.hasMoreElements()) {
					// check if this is the name we need
					if (temp.equals("error")) {
						// get the actual value after the =
						result = Integer.parseInt((String) tok.nextElement());

						// once the value is got, now the loop can be stopped
						break;
					}
				} else {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Decodes the EULA of the policy.
	 * 
	 * @param s
	 *            String like getEULA|company_name=...; eula_date=...;EULA=
	 *            ...; error=
	 * 
	 * @return the EULA content
	 */

	public static String decodeDownloadEULAResponseEULA(String s) {
		String EULA = "";
		if (s != null) {
			int indexStart = s.indexOf("EULA=");
			int indexEnd = -1;
			if (indexStart >= 0) {
				indexEnd = s.indexOf("; error=", indexStart);
			}

			if (indexStart != -1 && indexEnd != -1) {
				EULA = s.substring(indexStart + "EULA=".length(), indexEnd);
			}
		}
		return EULA;

	}

	/**
	 * Decodes the error of the download EULA.
	 * 
	 * @param s
	 *            String like getEULA|company_name=...; eula_date=...;EULA=
	 *            ...; error=
	 * 
	 * @return error from EULA call
	 */

	public static int decodeDownloadEULAResponseError(String s) {
		int error = -1;
		if (s != null) {
			int indexStart = s.indexOf("; error=");
			int indexEnd = -1;
			if (indexStart >= 0) {
				indexEnd = s.indexOf(";", indexStart + "; error=".length());
			}

			if (indexStart != -1 && indexEnd != -1) {
				error = Integer.parseInt(s.substring(indexStart + "; error=".length(), indexEnd));
			}
		}
		return error;

	}

	/**
	 * Decode the error code and return it "lastError=ErrorCode"
	 * 
	 * @param s
	 * @return
	 */
	public static String decodeErrorCode(String s) {
		// initializing the return variable
		String errorCode = "";

		// Cheking the param and the query
		if (s != null) {
			String error[] = s.split("error=RegistrationBean");
			if (error.length > 1) {
				// Initialisation of the tokenizer with the
				// remoteConnect={description="connected"; ...
				StringTokenizer tok = new StringTokenizer(error[1], "{=};");

				// for each token
				while (tok.hasMoreElements()) {
					// getting the token name
					String temp = (String) tok.nextElement();
					temp = removeSpaces(temp);

					// making sure we have a next item
					if (tok.hasMoreElements()) {
						// check if this is the name we need
						if (temp.equals("lastError")) {
							// get the actual value after the =
							errorCode = (String) tok.nextElement();

							// once the value is got, now the loop can be stopped
							break;
						}
					} else {
						break;
					}
				}

			}
		}
		return errorCode;
	}

	/**
	 * Decode the error description and return it "description=error description"
	 * 
	 * @param s
	 * @return
	 */
	public static String decodeErrorDescription(String s) {
		// initializing the return variable
		String errorCode = "";

		// Cheking the param and the query
		if (s != null) {
			String error[] = s.split("error=RegistrationBean");
			if (error.length > 1) {
				// Initialisation of the tokenizer with the
				// remoteConnect={description="connected"; ...
				StringTokenizer tok = new StringTokenizer(error[1], "{=};");

				// for each token
				while (tok.hasMoreElements()) {
					// getting the token name
					String temp = (String) tok.nextElement();
					temp = removeSpaces(temp);

					// making sure we have a next item
					if (tok.hasMoreElements()) {
						// check if this is the name we need
						if (temp.equals("description")) {
							// get the actual value after the =
							errorCode = (String) tok.nextElement();

							// once the value is got, now the loop can be stopped
							break;
						}
					} else {
						break;
					}
				}

			}
		}
		return errorCode;
	}

	/**
	 * Decode policies from the received string containing the policies. The string
	 * must be like class=ErrorBean; className= methodName = lastError =
	 * lastExceptionType = symbolicName= ver beans=PolicyBean; descr = enabled = true = extension =
	 * id = immutableId = name = payload = payloadVersion = version
	 * 
	 * @param s
	 * @return
	 */
	public static List<IPolicy> decodePolicies(String s) {

		List<IPolicy> lPolicies = null;

		if (s != null) {

			lPolicies = new ArrayList<IPolicy>();

			// Splitting to search for beans within the response
			String policies[] = s.split("beans=PolicyBean");

			for (int i = 1; i < policies.length; i++) {
				String policyName = null;
				String policyDescription = null;
				Integer policyId = null;
				String payloadImmutableId = null;
				Integer policyRevision = null;

				policyName = decodePolicyName(policies[i]);
				policyDescription = decodePolicyDescription(policies[i]);
				policyId = decodePolicyId(policies[i]);
				policyRevision = decodePolicyRevision(policies[i]);
				payloadImmutableId = decodePayloadImmutableId(policies[i]);
				List<Property> lProperties = decodeProperty(policies[i]);

				// Add the new policy in the array of result
				Policy insertPolicy = new Policy(policyId, policyName, policyRevision, policyDescription, lProperties,
						payloadImmutableId);
				lPolicies.add(insertPolicy);
			}

		}
		return lPolicies;
	}

	/**
	 * Decode Policy id.
	 * 
	 * @param s
	 *            string which contains a PolicyBean
	 * @return id of the policy.
	 */
	public static int decodePolicyId(String s) {
		int result = 0;

		// Check the param and the query
		if (s != null) {
			// Initialisation of the tokenizer with the
			// beans=PolicyBean{name=wifiSec; ...
			StringTokenizer tok = new StringTokenizer(s, "{=};");

			// for each token
			while (tok.hasMoreElements()) {
				// getting the token name
				String temp = (String) tok.nextElement();
				temp = removeSpaces(temp);

				// making sure we have a next item
				if (tok.hasMoreElements()) {
					// check if this is the name we need
					if (temp.equals("id")) {
						// get the actual value after the =
						result = Integer.parseInt((String) tok.nextElement());

						// once the value is get, now the loop can be stopped
						break;
					}
				} else {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Decode Policy revision.
	 * 
	 * @param s
	 *            string which contains a PolicyBean
	 * @return revision number of the policy.
	 */
	public static int decodePolicyRevision(String s) {
		int result = 0;

		// Check the param and the query
		if (s != null) {
			// Initialisation of the tokenizer with the
			// beans=PolicyBean{name=wifiSec; ...
			StringTokenizer tok = new StringTokenizer(s, "{=};");

			// for each token
			while (tok.hasMoreElements()) {
				// getting the token name
				String temp = (String) tok.nextElement();
				temp = removeSpaces(temp);

				// making sure we have a next item
				if (tok.hasMoreElements()) {
					// check if this is the name we need
					if (temp.equals("revision")) {
						// get the actual value after the =
						result = Integer.parseInt((String) tok.nextElement());

						// once the value is get, now the loop can be stopped
						break;
					}
				} else {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Decodes the policy description for the WebServiceBean
	 * 
	 * @param s
	 *            String like PolicyBean|
	 * 
	 * @return description of the policy
	 */

	public static String decodePolicyDescription(String s) {
		// initializing the return variable
		String name = "";

		// Cheking the param and the query
		if (s != null) {
			// Initialisation of the tokenizer with the
			// beans=PolicyBean|descr{text=authentication; ...
			StringTokenizer tok = new StringTokenizer(s, "{=};");

			// for each token
			while (tok.hasMoreElements()) {
				// getting the token name
				String temp = (String) tok.nextElement();
				temp = removeSpaces(temp);

				// making sure we have a next item
				if (tok.hasMoreElements()) {
					// check if this is the name we need
					if (temp.equals("description")) {
						// get the actual value after the =
						name = (String) tok.nextElement();

						// once the value is get, now the loop can be stopped
						break;
					}
				} else {
					break;
				}
			}
		}
		return name;
	}

	/**
	 * Decodes the policy name for the WebServiceBean
	 * 
	 * @param s
	 *            String like PolicyBean|
	 * 
	 * @return name of the policy
	 */

	public static String decodePolicyName(String s) {
		// initializing the return variable
		String name = "";

		// Cheking the param and the query
		if (s != null) {
			// Splitting the policy into its properties
			String properties[] = s.split("properties=anyType");

			for (int i = 0; i < properties.length; i++) {
				// Only parts without a value can hold the policy name
				if (properties[i].indexOf("value") == -1) {
					StringTokenizer tok = new StringTokenizer(properties[i], "{=};");
					// for each token
					while (tok.hasMoreElements()) {
						// getting the token name
						String temp = (String) tok.nextElement();
						temp = removeSpaces(temp);
						// making sure we have a next item
						if (tok.hasMoreElements()) {
							// check if this is the name we need
							if (temp.equals("name")) {
								// get the actual value after the =
								name = (String) tok.nextElement();

								// once the value is get, now the loop can be stopped
								break;
							}
						} else {
							break;
						}
					}
				}
			}
		}
		return name;
	}

	/**
	 * Decodes the policy immutable id for the WebServiceBean
	 * 
	 * @param s
	 *            String like PolicyBean|id{
	 * 
	 * @return immutableId of the policy
	 */

	public static String decodePayloadImmutableId(String s) {
		// initializing the return variable
		String iid = "";

		// Cheking the param and the query
		if (s != null) {
			// Initialisation of the tokenizer with the
			// beans=PolicyBean|descr{text=authentication; ...
			StringTokenizer tok = new StringTokenizer(s, "{=};");

			// for each token
			while (tok.hasMoreElements()) {
				// getting the token name
				String temp = (String) tok.nextElement();
				temp = removeSpaces(temp);

				// making sure we have a next item
				if (tok.hasMoreElements()) {
					// check if this is the name we need
					if (temp.equals("immutableId")) {
						// get the actual value after the =
						iid = (String) tok.nextElement();

						// once the value is get, now the loop can be stopped
						break;
					}
				} else {
					break;
				}
			}
		}
		return iid;
	}

	/**
	 * Decodes the policy properties for the WebServiceBean
	 * 
	 * @param s
	 * @return properties of the policy
	 */

	public static List<Property> decodeProperty(String s) {

		// initializing the return variable
		List<Property> lProperties = null;

		// Cheking the param and the query
		if (s != null) {

			lProperties = new ArrayList<Property>();

			// Splitting the policy into its properties
			String properties[] = s.split("properties=anyType");
			for (int j = 0; j < properties.length; j++) {

				StringTokenizer tok = new StringTokenizer(properties[j], "=};");

				if (tok.hasMoreElements()) {
					String temp = "";
					String name = "";
					String value = "";

					temp = (String) tok.nextElement();
					if (temp.equals("{name")) {

						name = (String) tok.nextElement();
						name = removeSpaces(name);

						if (tok.hasMoreElements()) {

							temp = (String) tok.nextElement();
							if (tok.hasMoreElements()) {

								temp = removeSpaces(temp);
								if (temp.equals("value")) {

									value = (String) tok.nextElement();
									value = extractTargetStr(name, s, "value=" + value, "value=".length());

									if (!name.equals("policy.wifi.ssid")
											&& !name.equals("policy.wifi.wireless.password")
											&& !name.equals("policy.os.update.file.download.link")
											&& !name.equals("policy.os.update.file.url")) {
										// Remove spaces to allow values like network=abc, nextNetwork=xz
										value = removeSpaces(value);
									}

								}

								if (name.length() > 0) {
									// Add the new property in the array of result
									Property p = new Property(name, value);

									lProperties.add(p);
								}
							}
						}
					}
				}
			}

		}
		return lProperties;
	}

	/*
	 * Returns the trimmed text between the first "value=" following "name;" in s and the next ';',
	 * skipping skipLen characters of the "value=" marker; null if none is found.
	 */
	private static String extractTargetStr(String name, String s, String target, int skipLen) {
		String rs = null;
		String fullName = name + ";";
		int si = s.indexOf(fullName) + fullName.length();

		// TODO there might be a second "value=" in the value of the property
		si = s.indexOf("value=", si);
		int endsi = s.indexOf(';', si);

		if (si != -1 && endsi != -1) {
			rs = s.substring(si + skipLen, endsi).trim();
		}

		return rs;
	}

	/**
	 * Removes the spaces in a string
	 * 
	 * @param s
	 * @return ABCDEF
	 */
	public static String removeSpaces(String s) {
		String t = "";

		if (s != null) {
			StringTokenizer st = new StringTokenizer(s, " ", false);
			while (st.hasMoreElements()) {
				t += st.nextElement();
			}
		}
		return t;

	}

	public static InstallCertResponse decodeInstallCert(String data) {

		InstallCertResponse result = null;
		if (data != null) {
			result = new InstallCertResponse();
			result.setDescription(decodeInstallCertResponseDescription(data));
			result.setError(decodeInstallCertResponseError(data));
		}
		return result;
	}

	public static int decodeInstallCertResponseError(String s) {
		int error = -1;
		if (s != null) {
			int indexStart = s.indexOf("; error=");
			int indexEnd = -1;
			if (indexStart >= 0) {
				indexEnd = s.indexOf(";", indexStart + "; error=".length());
			}

			if (indexStart != -1 && indexEnd != -1) {
				error = Integer.parseInt(s.substring(indexStart + "; error=".length(), indexEnd));
			}
		}
		return error;

	}

	public static String decodeInstallCertResponseDescription(String s) {
		// initializing the return variable
		String description = "";

		// Cheking the param and the query
		if (s != null) {
			// Initialisation of the tokenizer with the
			// remoteConnect={description="connected"; ...
			StringTokenizer tok = new StringTokenizer(s, "{=};");

			// for each token
			while (tok.hasMoreElements()) {
				// getting the token name
				String temp = (String) tok.nextElement();
				temp = removeSpaces(temp);

				// making sure we have a next item
				if (tok.hasMoreElements()) {
					// check if this is the name we need
					if (temp.equals("description")) {
						// get the actual value after the =
						description = (String) tok.nextElement();

						// once the value is get, now the loop can be stopped
						break;
					}
				} else {
					break;
				}
			}
		}
		return description;
	}

	public static GetCustomPropertiesResponse decodeGetCustomProperties(String s) {
		GetCustomPropertiesResponse result = null;

		if (s != null) {
			result = new GetCustomPropertiesResponse();
			result.setError(decodeRegistrationResponseError(s));
			result.setDescription(decodeRegistrationResponseDescription(s));
			result.setUuid(decodeRegistrationResponseUUID(s));
			result.setCustomProperties(decodeCustomProperties(s));

		}
		return result;
	}

	public static List<Property> decodeCustomProperties(String s) {
		// initializing the return variable
		List<Property> customProperties = null;

		// Cheking the param and the query
		if (s != null) {
			customProperties = new ArrayList<Property>();
			// Splitting to search for DeviceProperty beans within the response
			String properties[] = s.split("beans=DeviceProperty");

			for (int i = 1; i < properties.length; i++) {
				StringTokenizer tok = new StringTokenizer(properties[i], "=};");

				if (tok.hasMoreElements()) {
					String temp = "";
					String name = "";
					String value = "";

					temp = (String) tok.nextElement();
					if (temp.equals("{name")) {
						// get the actual value after the =
						name = (String) tok.nextElement();

						if (tok.hasMoreElements()) {
							temp = (String) tok.nextElement();
							if (tok.hasMoreElements()) {
								if (temp.trim().equals("pendingValue")) {
									value = (String) tok.nextElement();
								}

								if (name.length() > 0) {
									// Add the new property in the array of result
									Property p = new Property(name, value);

									customProperties.add(p);
								}
							}
						}

					}
				}
			}
		}
		return customProperties;
	}
}
