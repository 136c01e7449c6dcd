/*
 * Maps each named DEPP buffer to its base address, such as CONFIG at 0x80.
 */
package cbsw.lhcb;

public enum DeppBuffer {
	STATUS		    (0x00),
	CONFIG		    (0x80),
	GBTXSMBRD	    (0x40),
	GBTXSMB		    (0xc0),
	MIIM0		    (0x20),
	MIIM1		    (0xa0),
	HDLCRX		    (0xe0),
	HDLCTX		    (0x60);

	/**
	 * The eight bases are distinct multiples of 0x20, from 0x00 to 0xe0.
	 */
	int base;

	DeppBuffer(int base){
		this.base= base;
	}
}
