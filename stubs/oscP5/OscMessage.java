/*
 * Stand-in for oscP5's OscMessage, written for LifeSequencer from its calls:
 * an OSC address with its arguments, read back as numbers.
 */
package oscP5;

import java.util.ArrayList;
import java.util.List;

public class OscMessage {
	final String address;
	final List<Object> arguments = new ArrayList<Object>();

	public OscMessage(String address) {
		this.address = address;
	}

	public void add(float value) {
		arguments.add(value);
	}

	public String addrPattern() {
		return address;
	}

	/** The argument at index i; int and float arguments alike give floatValue(). */
	public Number get(int i) {
		return (Number) arguments.get(i);
	}
}
