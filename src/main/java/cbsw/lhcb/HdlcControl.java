package cbsw.lhcb;

//! HDLC control field codes.
public enum HdlcControl {
	// Unnumbered (U) frames.
	UF_SABM	    ((byte)0x2f),		//!< Set asynchronous balanced mode.
	/**
	 * The byte casts are needed because codes above 0x7f do not fit a signed byte literal.
	 */
	UF_RSET	    ((byte)0x8f),		//!< Reset.
	UF_TEST	    ((byte)0xf3),		//!< Test.
	SF_SREJ   	((byte)0x0d),		//!< Selective reject (supervisory).
	IF_INFO   	((byte)0x00);		//!< Information frame.

	byte code;

	HdlcControl(byte code){
		this.code= code;
	}
}
