/*
 * String helpers: bytes to lowercase hex, bytes to characters, a packed int to a dotted IPv4
 * string, and a URL rebuilt with each path segment percent-encoded.
 */
package com.veltatia.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class StringUtility {

    private static Logger logger = Logger.getLogger(StringUtility.class);
    private static final String[] HEXCHARS = { "0", "1", "2", "3", "4", "5",
            "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };

    /**
     * No separators are added, so {0x00, 0x1A} gives "001a". Masking before the shift keeps
     * indexes in 0–15 even for negative bytes.
     */
    public static String toMacAddress(byte[] address) {
        StringBuffer sb = new StringBuffer(address.length * 2);
        for (int i = 0; i < address.length; ++i) {
            int ch = address[i] & 0xF0;
            ch >>>= 4;
            sb.append(HEXCHARS[ch]);
            ch = (address[i] & 0xF);
            sb.append(HEXCHARS[ch]);
        }
        return sb.toString();
    }

    public static String toString(byte[] buffer) {
        StringBuffer sb = new StringBuffer(buffer.length * 2);
        for (int i = 0; i < buffer.length; ++i) {
            // A negative byte is sign-extended, so byte −1 becomes U+FFFF rather than U+00FF.
            sb.append((char) buffer[i]);
        }
        return sb.toString();
    }

    public static String getIpFromInt(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    public static String encodeUrl(String urlString){
        try {
            URL url = new URL(urlString);
            StringBuffer sb = new StringBuffer();
            if(url.getProtocol() == null)  sb.append("https://");
            else {sb.append(url.getProtocol()); sb.append("://");}
            if(url.getHost() == null ) sb.append("localHost");
            else sb.append(url.getHost());
            if(url.getPort() !=-1) {sb.append(":"); sb.append(url.getPort());}
            String path = encodeUrlPath(url.getPath());
            sb.append(path);
            if(url.getQuery() != null) {sb.append("?"); sb.append(url.getQuery());}
            if(url.getRef() != null) {sb.append("#"); sb.append(url.getRef());}
            urlString = sb.toString();
        }
        catch(Exception ex){
            logger.error("URL parsing exception "+ex.getMessage());
        }
        return urlString;
    }
    /**
     * Empty segments are skipped, so "/a//b/" becomes "/a/b" and an empty path stays empty.
     * URLEncoder turns spaces into "+", which is then replaced with "%20"; a literal plus is
     * already encoded as "%2B".
     */
    private static String encodeUrlPath(String value){
        try {
            StringBuffer sb = new StringBuffer();
            String[] segments = value.split("/");
            if(segments!= null) {
                for (String s : segments) {
                    if(s == null || s.isEmpty()) continue;
                    sb.append("/");
                    s = URLEncoder.encode(s, StandardCharsets.UTF_8.name()).replace("+", "%20");
                    sb.append(s);
                }
            }
            value = sb.toString();
        }
        catch(UnsupportedEncodingException uee) {
            logger.error("URL encode exception "+uee.getMessage());
        }
        return value;
    }

}
