/*
 * Stand-in management server: one SOAP request as it arrived: the operation (the local name of
 * the element in the SOAP body) and its children in order (args0, args1, ..., or item1 for each
 * app of an inventory), each with its text. toString gives the block that the server prints.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

public class SoapCall {

	private final String operation;
	private final List<String[]> args = new ArrayList<String[]>();
	private String reply = "";

	SoapCall(String newOperation) {
		operation = newOperation;
	}

	void addArg(String name, String value) {
		args.add(new String[] { name, value });
	}

	void setReply(String newReply) {
		reply = newReply;
	}

	public String getOperation() {
		return operation;
	}

	/**
	 * The text of the first child with this name (e.g. "args1"), or null when the request had none.
	 */
	public String getArg(String name) {
		for (String[] arg : args) {
			if (arg[0].equals(name)) {
				return arg[1];
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("=== SOAP ").append(operation).append('\n');
		for (String[] arg : args) {
			sb.append("    ").append(arg[0]).append(" = ").append(arg[1]).append('\n');
		}
		sb.append("--> ").append(reply).append('\n');
		return sb.toString();
	}
}
