/*
 * Runs as the reader thread for an open port, appending each read to a 4096-byte holding buffer
 * that callers drain from the front. semaOperate, created with one permit, guards dataBuffer and
 * dataLen; semaHaveData, created with none, signals readers that data is waiting. The loop ends on
 * setClose or on any I/O error other than a read timeout.
 */
package iotservice.itf.serial;

import com.fazecast.jSerialComm.SerialPortTimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import util.EUtil;

public class SerialReadSync implements Runnable {
	public static final int MAXLEN = 4096;
	private byte [] bufferTmp = new byte [1024];
	private InputStream in;
	private byte [] dataBuffer = new byte[MAXLEN];
	private int dataLen=0;
	private volatile boolean toClose=false;
	
	private Semaphore semaHaveData = null;
	private Semaphore semaOperate = null;
	public SerialReadSync( InputStream in, SerialItf itf ) {
		this.in = in;
		this.semaHaveData = new Semaphore(0);
		this.semaOperate = new Semaphore(1);
	}
	public void setClose( ) {
		System.out.println( "setClose!" );
		toClose = true;
	}	
	public int getDataLen( ) {
		EUtil.lock(semaOperate);
		int len = dataLen;
		EUtil.unlock(semaOperate);
		return len;
	}


	/**
	 * Returns null if no data signal arrives within timeout; otherwise it takes up to len bytes
	 * from the front and shifts the rest down. When bytes remain, it signals semaHaveData again so
	 * the next reader does not wait.
	 */
	public ByteBuffer readBuffer( int len, int timeout ) {
		if( !EUtil.lock(semaHaveData,timeout) ) return null;
		EUtil.lock(semaOperate);
		if( dataLen < len ) len = dataLen;
		byte [] b = new byte [len];
		System.arraycopy(dataBuffer, 0, b, 0, len);
		ByteBuffer buf = ByteBuffer.wrap(b);
		dataLen -= len;
		if( dataLen > 0 ) {
			System.arraycopy(dataBuffer, len, dataBuffer, 0, dataLen);
			EUtil.unlock(semaHaveData);
		}
		EUtil.unlock(semaOperate);
		return buf;
	}
	public ByteBuffer readBuffer( int len ) {
		EUtil.lock(semaHaveData);
		EUtil.lock(semaOperate);
		if( dataLen < len ) len = dataLen;
		byte [] b = new byte [len];
		System.arraycopy(dataBuffer, 0, b, 0, len);
		ByteBuffer buf = ByteBuffer.wrap(b);
		dataLen -= len;
		if( dataLen > 0 ) {
			System.arraycopy(dataBuffer, len, dataBuffer, 0, dataLen);
			EUtil.unlock(semaHaveData);
		}
		
		EUtil.unlock(semaOperate);
		return buf;
	}	
	/**
	 * Bytes beyond the free space are dropped: with 4000 held and 200 arriving, only 96 are kept.
	 */
	private void writeBufer( byte[] b, int len ) {
		EUtil.lock(semaOperate);
		int bufLeft = dataBuffer.length - dataLen;
		if( bufLeft < len ) len = bufLeft;
		System.arraycopy(b, 0, dataBuffer, dataLen, len);
		dataLen += len;
		EUtil.unlock(semaOperate);
		EUtil.unlock(semaHaveData);
	}
	@Override
	public void run() {
		System.out.println("SerialRead thread start!");
		while(!toClose) {
			try {
				int len = in.read(bufferTmp);
				if( len > 0 ) {
					writeBufer(bufferTmp, len);
				}
			} catch (IOException e) {
				if( e instanceof SerialPortTimeoutException ) {
					EUtil.sleep(50);
				} else break;
			}
		} 
		System.out.println("SerialRead thread end!");
	}
}
