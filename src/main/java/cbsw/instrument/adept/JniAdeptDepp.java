/*
 * Wraps a native DEPP library behind a lock-guarded API that keeps a connection health flag. With
 * the one-argument constructor, a Swing timer ticks every second, starting at once, and while the
 * flag is false it closes and reopens the device. connect starts the timer; disconnect stops it
 * and closes. Each transfer refuses to run while the flag is false, then calls native code under
 * the shared lock and sets the flag from whether the call returned 1. A failed transfer therefore
 * throws and leaves the device for the next tick to reopen.
 */
package cbsw.instrument.adept;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Timer;

/*
 * Comment:  Wrapper to connect to Digilents JniAdeptDepp native library, java version.
 */

public class JniAdeptDepp {
	private Timer     timer;
	public  class DeppException extends Exception {
		
	}	
	
	private String deviceString;
	private volatile boolean isOK = false;


	static
	{
		//Load native library at runtime
		//JniAdeptDepp.dll (Windows) or libJniAdeptDepp.so (Unixes)
		System.loadLibrary("JniAdeptDepp");
	}
	public JniAdeptDepp(String url) {
		deviceString = url;
		lock = new ReentrantLock();
		// Coalescing merges queued ticks into one, so a slow open cannot pile up reconnect
		// attempts.
		timer = new Timer(1000, timerAL);
		timer.setInitialDelay(0);
		timer.setCoalesce(true);		
	}

	public JniAdeptDepp(String url, ActionListener al) {
		deviceString = url;
		lock = new ReentrantLock();
		// The caller's listener replaces timerAL, so no reconnect happens on ticks unless that
		// listener does it.
		timer = new Timer(1000, al);
		timer.setInitialDelay(0);
		timer.setCoalesce(true);			
	}
	  
	ActionListener timerAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			try {
				if (!isOK)
					close();
				// close has just cleared the flag, so once the first test passed this one always
				// does too, and open decides the new state.
				if (!isOK)
					open();
			}
			catch (DeppException e) {
				// A failed open is only logged; the flag stays false, so the next tick tries
				// again.
				System.out.println("JniAdeptDepp.timerAL(): Exception opening " + deviceString);				
			}
		}		
	};
	
	/*
	 * JNI calls
	 */
	public static native int enumerate();
	public static native String getEnumeratedDevice(int i);
	public native int deppOpen(String devnum);
	public native int deppClose();
	public native int deppGetSet(byte[] in, byte[] out);
	public native int deppGetRepeat(byte inaddress, byte[] out);
	public native int deppPutSet(byte[] in);
	public native int deppPutRepeat(byte inaddress, byte[] in);	

	ReentrantLock lock;
	
	public boolean OK() {
		return isOK;
	}
	
	public void connect() {
		timer.start();
	}

	public void disconnect() {
		timer.stop();
		close();
	}
	
	/**
	 * open
	 * @throws DeppException
	 */
	public void open() throws DeppException {
		// The flag is cleared before the lock is taken, so transfers started during the open are
		// refused.
		isOK = false;
		try {
			lock.lock();
			isOK=(deppOpen(this.deviceString)==1);
		}
		finally {
			lock.unlock();
			// The throw runs after unlock, so a failed open never leaves the lock held.
			if (!isOK)
				throw new DeppException();
		}	
	}
	/**
	 * close
	 */
	public void close() {
		isOK = false;
		try {
			lock.lock();
			deppClose();
		}
		finally {
			lock.unlock();
		}		
	}
	/**
	 * get(address, buffer)
	 * @param address
	 * @param buffer
	 * @throws DeppException
	 */
	public void get(byte address, byte[] buffer) throws DeppException {
		// Transfers are refused while disconnected; the timer, not this method, restores the link.
		if (!isOK)
			throw new DeppException();
		try {
			lock.lock();
			byte[] addressB = new byte[1];
			addressB[0] = address;
			// A failed transfer clears the flag, which makes later calls throw until a reopen
			// succeeds.
			isOK = (deppGetSet(addressB, buffer)==1);
		}
		finally {
			lock.unlock();
			if (!isOK)
				throw new DeppException();
		}
	}

	/**
	 * get(addresses, buffer)
	 * @param addresses
	 * @param buffer
	 * @throws DeppException
	 */
	public void get(byte[] addresses, byte[] buffer) throws DeppException {
		if (!isOK)
			throw new DeppException();
		try {
			lock.lock();
			isOK = (deppGetSet(addresses, buffer)==1);
		}
		finally {
			lock.unlock();
			if (!isOK)
				throw new DeppException();
		}
	}

	/**
	 * @param address
	 * @param data
	 * @throws DeppException
	 */
	public void put(byte address, byte data) throws DeppException {
		if (!isOK)
			throw new DeppException();
		try {
			lock.lock();
			// Sent as one address/value pair, the same layout putByte uses for three pairs.
			byte[] b = new byte[2];
			b[0] = address;
			b[1] = data;
			isOK = (deppPutSet(b)==1);
		}
		finally {
			lock.unlock();
			if (!isOK)
				throw new DeppException();
		}
	}

	/**
	 * put(bytes)
	 * @param buffer
	 * @throws DeppException
	 */
	public void put(byte[] buffer) throws DeppException {
		if (!isOK)
			throw new DeppException();
		try {
			lock.lock();
			isOK = (deppPutSet(buffer)==1);
		}
		finally {
			lock.unlock();
			if (!isOK)
				throw new DeppException();
		}
	}
	
	/**
	 * push(address, bytes)
	 * @param address
	 * @param buffer
	 * @throws DeppException
	 */
	public void push(byte address, byte[] buffer) throws DeppException {
		if (!isOK)
			throw new DeppException();
		try {
			lock.lock();
			// Streams the whole buffer to the single address instead of pairing each byte with an
			// address.
			isOK = (deppPutRepeat(address, buffer)==1);
		}
		finally {
			lock.unlock();
			if (!isOK)
				throw new DeppException();
		}
	}	
	
	/**
	 * pop(address, buffer)
	 * @param address
	 * @param buffer
	 * @throws DeppException
	 */
	public void pop(byte address, byte[] buffer) throws DeppException {
		if (!isOK)
			throw new DeppException();
		try {
			lock.lock();
			isOK = (deppGetRepeat(address, buffer)==1);
		}
		finally {
			lock.unlock();
			if (!isOK)
				throw new DeppException();
		}
	}

	public void putByte(int address, int MemWord, int data) throws DeppException
	{
		byte[] x = new byte[6];
		// Since + binds tighter than &, the address wraps within a byte. For address 0x10, MemWord
		// 0x1234 and data 0x56 the pairs are 0x10/0x34, 0x11/0x12, 0x12/0x56: low byte, high byte,
		// then data.
		x[0] = (byte) (address     & 0xff);
		x[1] = (byte) (MemWord     & 0xff);
		x[2] = (byte) (address + 1 & 0xff);
		x[3] = (byte) (MemWord>>8  & 0xff);
		x[4] = (byte) (address + 2 & 0xff);
		x[5] = (byte) (data        & 0xff);

		put(x);
	}

	public void putBytes(int address, int MemWord, byte[] data) throws DeppException
	{
		byte[] x = new byte[4];
		x[0] = (byte) (address     & 0xff);
		x[1] = (byte) (MemWord     & 0xff);
		x[2] = (byte) (address + 1 & 0xff);
		x[3] = (byte) (MemWord>>8  & 0xff);
		
		put(x);
		// After the 16-bit word is set at address and address+1, every data byte goes to
		// address+2.
		push((byte) ((address + 2) & 0xff), data);
	}

	public void getBytes(int address, int MemWord, byte[] data) throws DeppException
	{
		byte[] x = new byte[4];
		x[0] = (byte) (address     & 0xff);
		x[1] = (byte) (MemWord     & 0xff);
		x[2] = (byte) (address + 1 & 0xff);
		x[3] = (byte) (MemWord>>8  & 0xff);
		
		put(x);
		// The word is written first, then data.length bytes are read from address+2 into data.
		pop((byte) ((address + 2) & 0xff), data);
	}

}
