package iotservice.device.setup;

/**
 * Run-time state of one UART from get-status (10002): its line settings as
 * "baud,data,stop,parity", and the bytes received and sent.
 */
public class UartStatus {
	public String uartCfg = "";
	public long rxCnt = 0;
	public long txCnt = 0;

	public void copy(UartStatus s) {
		if (s == null)
			return;
		uartCfg = s.uartCfg;
		rxCnt = s.rxCnt;
		txCnt = s.txCnt;
	}
}
