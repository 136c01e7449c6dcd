package cbsw.lhcb;

/**
 * PDMDB specific DEPP protocol information
 */
public class PDMDBDepp {

 	/**
 	 * Names the SMBus transfer directions in the PDMDB protocol.
 	 */
 	public enum Trigger {
 		SMBREAD,
 		SMBWRITE
 	}
 }
