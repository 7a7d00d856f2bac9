package iotservice.ui.serial;

import iotservice.device.setup.SockSetup;
import iotservice.ui.DlgMqttHead;

import java.awt.Rectangle;

/**
 * MQTT settings of socket A in the serial tool: the network tool's MQTT dialog on the socket
 * clone; the tool writes topics, login and client ID back with AT+MQTOPIC/MQLOGIN/MQID.
 */
public class DlgSerialMqttHead extends DlgMqttHead {
	private static final long serialVersionUID = 1L;

	public DlgSerialMqttHead(Rectangle bounds, SockSetup sock) {
		super(bounds, sock, null);
	}
}
