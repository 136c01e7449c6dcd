/*
 * JniCLARO: register images of 16 CLARO ASICs (2 FEBs x 8, asicId = feb*8 + asic), 16 bytes each,
 * 8 channels per ASIC. Layout of one ASIC (byte.bit, c = channel):
 *
 *   byte c, bits 0-5    threshold (0..63)
 *   byte c, bit 6       threshold offset
 *   byte 8, bit c       test pulse disabled
 *   byte 9, bit c       input enabled
 *   byte 10, bit c      hysteresis enabled
 *   bytes 11-12         attenuation, 2 bits at bit 2c
 *   byte 13             mux
 *   byte 14             bit 0 SEU enable, 1 internal correction, 2 aux test pulse,
 *                       3 test pulse enable, 4 SEU reset
 *   byte 15             0
 */
#include "regimage.h"

#define NASIC 16
#define ASIC_SIZE 16

static unsigned char image[NASIC * ASIC_SIZE];

CHANNEL(JniCLARO, set_1threshold, 0, 8, 6)
CHANNEL(JniCLARO, set_1thresholdOffset, 6, 8, 1)
CHANNEL(JniCLARO, set_1TPDisabled, 64, 1, 1)
CHANNEL(JniCLARO, set_1inputEnabled, 72, 1, 1)
CHANNEL(JniCLARO, set_1hysteresisEnabled, 80, 1, 1)
CHANNEL(JniCLARO, set_1attenuation, 88, 2, 2)
ASIC_FIELD(JniCLARO, set_1mux, 104, 8)
ASIC_FIELD(JniCLARO, set_1SEUEn, 112, 1)
ASIC_FIELD(JniCLARO, set_1internCorr, 113, 1)
ASIC_FIELD(JniCLARO, set_1auxTP, 114, 1)
ASIC_FIELD(JniCLARO, set_1TPEn, 115, 1)
ASIC_FIELD(JniCLARO, set_1SEUreset, 116, 1)

JNIEXPORT jint JNICALL Java_cbsw_lhcb_JniCLARO_getNregisters(JNIEnv *env, jobject obj)
{
	return NASIC;
}

GET_REGISTER_ARRAY(JniCLARO)
