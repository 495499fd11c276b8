/*
 * Stand-in for oscP5's OscP5, written for LifeSequencer from its calls. It listens for OSC on a
 * UDP port and hands every incoming message to the parent's public oscEvent(OscMessage), and it
 * sends messages over UDP. JavaOSC does the encoding and the socket work.
 */
package oscP5;

import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortIn;
import com.illposed.osc.OSCPortOut;

import netP5.NetAddress;

public class OscP5 {
	DatagramSocket outgoing;

	public OscP5(final Object parent, int port) {
		try {
			outgoing = new DatagramSocket();
			final Method oscEvent = parent.getClass().getMethod("oscEvent", OscMessage.class);
			OSCPortIn incoming = new OSCPortIn(port);
			incoming.addListener(address -> true, (time, received) -> {
				OscMessage message = new OscMessage(received.getAddress());
				message.arguments.addAll(received.getArguments());
				try {
					oscEvent.invoke(parent, message);
				} catch (Exception e) {
					// A failing message is reported and the listener keeps running.
					System.out.println("oscP5: " + message.address + " failed: "
							+ (e.getCause() != null ? e.getCause() : e));
				}
			});
			incoming.startListening();
		} catch (Exception e) {
			// Already bound by another program: nothing is received here.
			System.out.println("oscP5: not listening on port " + port + ": " + e.getMessage());
		}
	}

	public void send(OscMessage message, NetAddress remote) {
		try {
			new OSCPortOut(InetAddress.getByName(remote.host), remote.port, outgoing)
					.send(new OSCMessage(message.address, message.arguments));
		} catch (Exception e) {
			System.out.println("oscP5: could not send " + message.address + ": " + e.getMessage());
		}
	}
}
