/*
 * Adapters report each event through cb; only received events carry data.
 */
package iotservice.app.io.adapt;

public interface ItfCB
{
	public static final int	STATE_CONNECTED	= 0;
	public static final int	STATE_DISCONN		= 1;
	public static final int	STATE_RECEIVED	= 2;
	
    void cb(int state, byte[] data);
}
