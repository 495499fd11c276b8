/*
 * Stand-in for netP5's NetAddress, written for LifeSequencer from its calls:
 * the host and UDP port that OscP5.send() sends to.
 */
package netP5;

public class NetAddress {
	public final String host;
	public final int port;

	public NetAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}
}
