/*
 * Holds one command message for a device: an integer function code, an optional acknowledgement
 * flag, sequence, revision, uuid and a string map of arguments. Static helpers render a command as
 * log text. Values are filled through the setters and addArg, then read back. showCommand builds
 * its text from getCommandTypeAsText plus the ack, seq and uuid fields.
 */
package com.veltatia.android.beans;

import java.util.HashMap;
import java.util.Map;

public class ANSNote {
	/**
	 * Function codes matched by getCommandTypeAsText. The values are not contiguous: 9000 and 9999
	 * sit apart from the 0 to 10 range.
	 */
	public static final int COMMAND_DECRYPT = 5;
	public static final int COMMAND_ENCRYPT = 4;
	public static final int COMMAND_FORCE_SYNC = 10;
	public static final int COMMAND_GET_CONTENT = 8;
	public static final int COMMAND_HEARTBEAT = 9000;
	public static final int COMMAND_IDENTIFICATION = 0;
	public static final int COMMAND_LOCK = 2;
	public static final int COMMAND_NO_MESSAGES_WAITING = 9999;
	public static final int COMMAND_OSUPDATE = 9;
	public static final int COMMAND_UNENROLL = 6;
	public static final int COMMAND_UNLOCK = 7;
	public static final int COMMAND_UPDATE_NOW = 1;
	public static final int COMMAND_WIPE = 3;
	
	private Integer ackreq;
	/**
	 * Per-command arguments. addArg with an existing key replaces its value, and getArg returns
	 * null for an absent key.
	 */
	private Map<String, String> funArgs = new HashMap<String, String>();
	private Integer fun;
	private Integer keep;
	private Long msgCount;
	private Long seq;
	private Integer rev;
	private String uuid;
	
	public Long getSeq() {
		return seq;
	}
	public void setSeq(Long seq) {
		this.seq = seq;
	}
	public Integer getRev() {
		return rev;
	}
	public void setRev(Integer rev) {
		this.rev = rev;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public Integer getFun() {
		return fun;
	}
	public void setFun(Integer fun) {
		this.fun = fun;
	}
	public Integer getKeep() {
		return keep;
	}
	public void setKeep(Integer keep) {
		this.keep = keep;
	}
	public Long getMsgCount() {
		return msgCount;
	}
	public void setMsgCount(Long msgCount) {
		this.msgCount = msgCount;
	}
	public Integer getAckreq() {
		return ackreq;
	}
	public void setAckreq(Integer ackreq) {
		this.ackreq = ackreq;
	}
	
	public void addArg(String key, String value) {
		funArgs.put(key, value);
	}
	
	public String getArg(String key) {
		return funArgs.get(key);
	}

	/**
	 * Null input yields a fixed message instead of throwing. fun is unboxed to int for the lookup,
	 * so it must be set, while a null seq or uuid prints as null. Example: fun 2, ackreq 1, seq
	 * 42, uuid u1 gives LOCK NeedAck seq 42 uuid u1.
	 */
	public static String showCommand(ANSNote deviceCommand) {
		String s;
		if (deviceCommand == null) {
			s = "deviceCommand is null";
		} else {
			StringBuilder sbuf = new StringBuilder();
			sbuf.append(ANSNote.getCommandTypeAsText(deviceCommand.getFun()));
			// NeedAck is added only for a non-null, non-zero ackreq.
			sbuf.append( ((deviceCommand.getAckreq() == null) || (deviceCommand.getAckreq() == 0)) ? "" : " NeedAck");
			sbuf.append(" seq ");
			sbuf.append(deviceCommand.getSeq());
			sbuf.append(" uuid ");
			sbuf.append(deviceCommand.getUuid());
			s = sbuf.toString();
		}
		
		return s;
	}

	public static String getCommandTypeAsText(int functionCode) {
		final String s;
		switch (functionCode) {
		case COMMAND_IDENTIFICATION: s = "IDENTIFICATION";	break;
		case COMMAND_UPDATE_NOW:     s = "UPDATE_NOW";		break;
		case COMMAND_LOCK:           s = "LOCK";			break;
		case COMMAND_WIPE:           s = "WIPE";			break;
		case COMMAND_ENCRYPT:        s = "ENCRYPT";			break;
		case COMMAND_DECRYPT:        s = "DECRYPT";			break;
		case COMMAND_UNENROLL:       s = "UNENROLL";		break;
		case COMMAND_UNLOCK:         s = "UNLOCK";			break;
		case COMMAND_GET_CONTENT:    s = "GET_CONTENT";		break;
		case COMMAND_OSUPDATE:       s = "OSUPDATE";		break;
		case COMMAND_FORCE_SYNC:     s = "FORCE_SYNC";		break;
		case COMMAND_HEARTBEAT:      s = "HEARTBEAT";		break;
		case COMMAND_NO_MESSAGES_WAITING: s = "NO_MESSAGES_WAITING"; break;
		default:                     
			// Unlisted codes keep their number, so 42 becomes UNKNOWN-42.
			s = "UNKNOWN-" + functionCode;						break;
		}
		
		return s;
	}
}
