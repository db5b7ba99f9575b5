/*
 * Builds and parses the encrypted UDP discovery packets: a broadcast that carries a payload
 * version, a sequence number and a device id, and a response that also carries an SDS url. Each
 * builder formats a small JSON text. assemblePacket encrypts that text with AES under the key made
 * in the constructor, then prefixes a 9-byte preamble of 'S','D', a version byte, a 2-byte
 * big-endian payload length and a 4-byte big-endian CRC32 of the encrypted bytes. The process
 * methods take the reverse path through disassemblePacket, which checks the preamble, length and
 * checksum before decrypting, then parse the JSON, check its version and read each expected field
 * as a string. Each failed check throws DiscoveryPacketException.
 */
package com.veltatia.android.discovery;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import mjson.Json;

public class DiscoveryPacketUtility {
    /**
     * Written as the third byte of every assembled packet; disassemblePacket accepts only its own
     * local VERSION of 1, so the two values must change together.
     */
    private static final byte PACKETVERSION = 1;
    /**
     * Raw bytes for the AES key built in the constructor; 16 bytes give a 128-bit key, and sender
     * and receiver must hold the same bytes for decryption to work.
     */
    private static final byte[] keyValue = new byte[] { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
                                                        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
                                                        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
                                                        (byte)0x00 };

    // Constants for Json
    public static final String JSON_VERSION_NAME = "ver";
    /**
     * Keys shared by the builders and the process methods; the maps the process methods return are
     * keyed by these same strings.
     */
    public static final String JSON_SEQUENCE_NAME = "seq";
    public static final String JSON_UUID_NAME = "uuid";
    public static final String JSON_SDS_NAME = "sds";
    
    /**
     * checkVersion rejects any payload whose ver member is not exactly this string.
     */
    private static final String JSON_PAYLOADVERSION = "1"; // The version of the data contained in the message payload
    
    /**
     * Set by the constructor and reused by every encrypt and decrypt call.
     */
    private SecretKey m_secretKey = null; 

    /**
     * Inner class that is not static, so each exception is tied to a DiscoveryPacketUtility
     * instance; thrown by the framing, checksum, version and missing-field checks.
     */
    public class DiscoveryPacketException extends Exception { 
        public DiscoveryPacketException(String msg) {
            super(msg);
        }
    }
  
    public DiscoveryPacketUtility() {
        m_secretKey = new SecretKeySpec(keyValue, "AES");
    }
    
    /**
     * Given uuid and sequence number, assembles into a complete 
     * packet (including header and CRC information).
     *
     * @param uuid device id string to be inserted into the packet's payload
     * @param sequence number to be inserted into the packet's payload
     * @return the byte[] to be broadcast over UDP
     * @throws Exception
     */
    public byte[] buildBroadcastPacket(String uuid, int sequence) throws Exception {
        
        // The sequence goes inside quotes, so it travels as a JSON string: sequence 42 gives
        // {"ver":"1", "seq":"42", "uuid":...}, and getValue reads it back as the string "42".
        String unencryptedText = String.format("{\"%s\":\"%s\", \"%s\":\"%d\", \"%s\":\"%s\"}", JSON_VERSION_NAME, JSON_PAYLOADVERSION, JSON_SEQUENCE_NAME, sequence, JSON_UUID_NAME, uuid); 
        
        return assemblePacket(unencryptedText);
    }
    
    /**
     * Given a uuid, a sequence number from a broadcast packet and a SDS url
     * assembles into a complete packet (including header and CRC information).
     *
     * @param uuid device id string to be inserted into the packet's payload
     * @param sequence number to be inserted into the packet's payload
     * @param sdsUrl SDS url of the sender    
     * @return the byte[] to be broadcast over UDP
     * @throws Exception
     */
    public byte[] buildBroadcastResponsePacket(String uuid, int sequence, String sdsUrl) throws Exception { 
        // Same shape as the broadcast payload with an extra sds member, so
        // processBroadcastResponsePacket can read all three fields.
        String unencryptedText = String.format("{\"%s\":\"%s\", \"%s\":\"%d\", \"%s\":\"%s\", \"%s\":\"%s\"}", JSON_VERSION_NAME, JSON_PAYLOADVERSION, JSON_SEQUENCE_NAME, sequence, JSON_UUID_NAME, uuid, JSON_SDS_NAME, sdsUrl); 

        return assemblePacket(unencryptedText);
    }

    /**
     * Returns a map with only the seq and uuid entries, as strings; ver is checked but not copied,
     * and any other members are ignored.
     */
    public Map<String, String> processBroadcastPacket(byte[] packetBytes) throws Exception {
        Map<String, String> values = new HashMap<>();

        // Throws before any parsing if the prefix, version, length or checksum is wrong.
        String jsonString = disassemblePacket(packetBytes);
        Json json = null;
        try {
            // Parse errors are rewrapped so that callers see a DiscoveryPacketException.
            json = Json.read(jsonString);
        } catch (Json.MalformedJsonException mex) {
            throw new DiscoveryPacketException(mex.getMessage());
        }

        checkVersion(json);

        values.put(JSON_SEQUENCE_NAME, getValue(json, JSON_SEQUENCE_NAME));
        values.put(JSON_UUID_NAME, getValue(json, JSON_UUID_NAME));

        return values;
    }

    /**
     * Like processBroadcastPacket, but also requires and returns the sds member.
     */
    public Map<String, String> processBroadcastResponsePacket(byte[] packetBytes) throws Exception {
        Map<String, String> values = new HashMap<>();

        String jsonString = disassemblePacket(packetBytes);
        Json json = null;
        try {
            json = Json.read(jsonString);
        } catch (Json.MalformedJsonException mex) {
            throw new DiscoveryPacketException(mex.getMessage());
        }

        checkVersion(json);

        values.put(JSON_SEQUENCE_NAME, getValue(json, JSON_SEQUENCE_NAME));
        values.put(JSON_UUID_NAME, getValue(json, JSON_UUID_NAME));
        values.put(JSON_SDS_NAME, getValue(json, JSON_SDS_NAME));

        return values;
    }

    /**
     * The ver member must be present and have a string value equal to JSON_PAYLOADVERSION; a
     * missing member, a null value and a different value each throw with their own message.
     */
    private void checkVersion(Json json) throws DiscoveryPacketException {
        if (json == null) {
            throw new DiscoveryPacketException("Broadcast payload format error");
        }

        Json jVer = json.at(JSON_VERSION_NAME);
        if (jVer == null) {
            throw new DiscoveryPacketException("Broadcast payload missing version");
        }

        String str = jVer.asString();
        if (str == null) {
            throw new DiscoveryPacketException("Broadcast payload empty version");
        }

        if (!str.equals(JSON_PAYLOADVERSION)) {
            throw new DiscoveryPacketException("Broadcast payload invalid version");
        }
    }

    /**
     * Reads one named member as a string; a missing member or a null string throws, and the
     * message names the key.
     */
    private String getValue(Json json, String name) throws DiscoveryPacketException {
        if (json == null) {
            throw new DiscoveryPacketException("Broadcast payload format error");
        }

        Json jVal = json.at(name);
        if (jVal == null) {
            throw new DiscoveryPacketException("Broadcast payload is missing " + name);
        }

        String str = jVal.asString();
        if (str == null) {
            throw new DiscoveryPacketException("Broadcast payload is missing value for " + name);
        }

        return str;
    }

    /**
     * Returns null for null or empty text instead of a packet. The CRC covers the encrypted bytes,
     * not the plain text, so the receiver can check them before decrypting; 32 encrypted bytes,
     * for example, give length bytes 0x00 0x20 and a 41-byte packet.
     */
    protected byte[] assemblePacket(String payloadText) throws Exception {
        byte[] myCrcData = null;
        byte[] myLengthData = null;
        CRC32 crc32Gen = null;
        byte[] packetData = null;
        byte[] payloadData = null;
        
        if (payloadText == null || payloadText.isEmpty())
            return null;
        
        byte[] payloadBytes = payloadText.getBytes(Charset.forName("UTF-8"));
        
        payloadData = encrypt(payloadBytes);
        
        // Create the checksum
        crc32Gen = new CRC32();
        crc32Gen.update(payloadData);
        myCrcData = uintToBytes(crc32Gen.getValue());
        
        // Only the low 16 bits are kept; the receiver rejects any declared length above 1000.
        myLengthData = ushortToBytes(payloadData.length);
        
        byte[] hdrData = new byte[] { 'S', 'D' };
        byte[] versionData = new byte[] { (byte)PACKETVERSION };
        
        // Total size is 2 + 1 + 2 + 4 + payload, which matches PREAMBLE_LENGTH of 9 in
        // disassemblePacket.
        packetData = new byte[hdrData.length + versionData.length + myLengthData.length + myCrcData.length + payloadData.length];

        int arrayOffset = 0;
        
        // Fields are copied in wire order, and arrayOffset advances after each one so they sit
        // back to back.
        System.arraycopy(hdrData, 0, packetData, arrayOffset, hdrData.length);
        arrayOffset += hdrData.length;
        
        System.arraycopy(versionData, 0, packetData, arrayOffset, versionData.length);
        arrayOffset += versionData.length;
        
        System.arraycopy(myLengthData, 0, packetData, arrayOffset, myLengthData.length);
        arrayOffset += myLengthData.length;
        
        System.arraycopy(myCrcData, 0, packetData, arrayOffset, myCrcData.length);
        arrayOffset += myCrcData.length;
        
        System.arraycopy(payloadData, 0, packetData, arrayOffset, payloadData.length);
        
        return packetData;
    }
            
    /**
     * Checks run in a fixed order: preamble size, prefix, version, declared length, total length
     * and CRC; only then is the payload decrypted and decoded as UTF-8.
     */
    protected String disassemblePacket(byte[] packetData) throws Exception {
        final int PREAMBLE_LENGTH = 9;
        final byte PREFIX1 = 'S';
        final byte PREFIX2 = 'D';
        final byte VERSION = 1;
        final int MAX_PAYLOAD_LENGTH = 1000;
                
        int packetOffset = 0;
        String strPayloadText = null;
        byte[] payloadData = null;
        CRC32 crc32Gen = null;
        long myCrcData = 0;
        long payloadLength = 0;
                
        // Because the test uses <=, a packet with no payload bytes is rejected here.
        if (packetData == null || packetData.length <= PREAMBLE_LENGTH) {
            throw new DiscoveryPacketException("Packet has no preamble");
        }
            
        // Check prefix (1st two bytes)
        if (packetData[packetOffset++] != PREFIX1 || packetData[packetOffset++] != PREFIX2)
            throw new DiscoveryPacketException("Packet has no prefix");
        
        // Check version (3rd byte)
        if (packetData[packetOffset++] != VERSION)
            throw new DiscoveryPacketException("Packet version error");
        
        // Get payload length (4th, 5th bytes)
        payloadLength = bytesToUShort(packetData, packetOffset);
        packetOffset += 2;
        // The negative test catches the -1 that bytesToUShort returns when too few bytes remain.
        if (payloadLength < 0 || payloadLength > MAX_PAYLOAD_LENGTH)
            throw new DiscoveryPacketException("Packet payload length error");
            
        // Check overall length
        if (packetData.length != payloadLength + PREAMBLE_LENGTH)
            throw new DiscoveryPacketException("Packet overall length error");
        
        // Get CRC (6th - 9th bytes)
        myCrcData = bytesToUint(packetData, packetOffset);
        packetOffset += 4;
            
        // Create and check CRC
        payloadData = new byte[(int)payloadLength];
        // Copies the payload from offset 9; the exact-length check above keeps the copy in bounds.
        System.arraycopy(packetData, packetOffset, payloadData, 0, (int)payloadLength);
            
        crc32Gen = new CRC32();
        crc32Gen.update(payloadData);
        // Both values are longs from 0 to 2^32-1, so a stored CRC with its top bit set still
        // compares equal.
        if (myCrcData != crc32Gen.getValue())
            throw new DiscoveryPacketException("Packet payload checksum error");     
 
        // Extract the payload text               
        payloadData = decrypt(payloadData);
        
        try {
            // UTF-8 matches the charset that assemblePacket used for encoding.
            strPayloadText = new String(payloadData, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new DiscoveryPacketException("Packet payload conversion error");
        }

        return strPayloadText;
    }
    
    // uint (4 byte unsigned int)
    private byte[] uintToBytes(long uintNumber) {
        byte[] byteArry = new byte[4];
        
        //We have to convert as Java doesn't have unsigned ints.
        long tempNum;
        // Keeps 32 bits and writes the most significant byte first; 0x12345678, for example, gives
        // 0x12 0x34 0x56 0x78.
        long long32uint = uintNumber & 0xFFFFFFFFL;
        
        tempNum = long32uint;
        tempNum >>= 24;
        byteArry[0] = (byte)tempNum;   
        
        tempNum = long32uint;
        tempNum >>= 16;
        byteArry[1] = (byte)tempNum;   
        
        tempNum = long32uint;
        tempNum >>= 8;
        byteArry[2] = (byte)tempNum;
        
        tempNum = long32uint;
        byteArry[3] = (byte)tempNum;        
        
        return byteArry;
    }
    
    // ushort (2 byte)
    private byte[] ushortToBytes(long ushortNumber) {
        byte[] byteArry = new byte[2];
     
        //We have to convert as Java doesn't have unsigned shorts.
        long tempNum;
        // Keeps 16 bits, high byte first; 300 (0x012C), for example, gives 0x01 0x2C.
        long long16uint = ushortNumber & 0x0000FFFFL;
        
        tempNum = long16uint;
        tempNum >>= 8;
        byteArry[0] = (byte)tempNum;   
        
        tempNum = long16uint;
        byteArry[1] = (byte)tempNum;    
        
        return byteArry;
    }
    
    // ushort (2 byte)
    private long bytesToUShort(byte[] packetData, int offset) {
        //We have to convert as Java doesn't have unsigned shorts. We generate a long rather than a short to handle unsigned.
        long retNum = -1;
        // Returns -1 when fewer than two bytes remain at offset, and otherwise a value from 0 to
        // 65535.
        if (offset >= 0 && packetData.length >= offset + 2) {
            long tempNum = 0;
            // Masking with 0xFF stops a negative byte from sign-extending, so byte 0xFF reads as
            // 255, not -1.
            tempNum |= (packetData[offset + 0] & 0xFFL);
            tempNum <<= 8;
            tempNum |= (packetData[offset + 1] & 0xFFL);
            retNum = tempNum;
        }
       
        return retNum;
    }
    
    // uint (4 byte unsigned int)
    private long bytesToUint(byte[] packetData, int offset) {
        //We have to convert as Java doesn't have unsigned ints.
        long retNum = -1;
        // Big-endian inverse of uintToBytes; a long holds values up to 4294967295 without going
        // negative, and -1 signals that too few bytes remain.
        if (offset >= 0 && packetData.length >= offset + 4) {
            long tempNum = 0;
            tempNum |= (packetData[offset + 0] & 0xFFL);
            tempNum <<= 8;
            tempNum |= (packetData[offset + 1] & 0xFFL);
            tempNum <<= 8;
            tempNum |= (packetData[offset + 2] & 0xFFL);
            tempNum <<= 8;
            tempNum |= (packetData[offset + 3] & 0xFFL);           
            retNum = tempNum;
        }
        
        return retNum;
    }
    
    private byte[] encrypt(byte[] plainTextByte) throws Exception {
        // The transformation is just "AES", so mode and padding are the provider's defaults;
        // encrypt and decrypt rely on both sides resolving the same ones.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, m_secretKey);
        return cipher.doFinal(plainTextByte);
    }

    private byte[] decrypt(byte[] encryptedTextByte) throws Exception {
        // Mirror of encrypt, using the same key and transformation.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, m_secretKey);
        return cipher.doFinal(encryptedTextByte);
    }
}
