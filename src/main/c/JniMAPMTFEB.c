/*
 * JniMAPMTFEB: the 72-byte FEB register image. Layout (bytes; multi-byte fields little-endian):
 *
 *   0-5    destination MAC address (net.mac.0 first)
 *   6-9    destination IP address (net.ip.0 first)
 *   10-15  source MAC address
 *   16-19  source IP address
 *   20     IP protocol
 *   21     IP TTL
 *   22-23  dummy ingress size
 *   24-25  truncation high water mark
 *   26-27  MEP event count
 *   28-31  event limit (-1: free running)
 *   32-35  pulse count
 *   36-37  pulse delay
 *   38-39  latency
 *   40-41  trigger delay
 *   42     strobe length (1..7)
 *   43-45  sources enable, complement and trigger masks
 *   46-47  CLARO and DAC base (I2C) addresses
 *   48-49  DAC value (10 bits)
 *   50-51  BB and FEB versions
 *   52-53  MAROC cmux stop and hold delay
 *   54-57  tag
 *   58     bit 0 invert FE, 1 enable MIIM, 2 skip SMB, 3 test pulse enable,
 *          4 CLARO MISO capture, 5 CLARO WREN, 6 CLARO POR
 *   59     MAROC unit u (1, 2): bit u-1 cmuxrpt, bit u+1 skip cfg, bit u+3 ADC enable
 *   60     bit 0 DAQ reset, 1 dummy ingress reset, 2 gate, 3 MEP TFC control,
 *          4 MEP fixed destination, 5 TFC decoder enable, 6 GbE poll enable
 *   61-71  0
 */
#include "regimage.h"

#define SIZE 72

static unsigned char image[SIZE];

#define FIELD(name, byte, width) \
JNIEXPORT void JNICALL Java_cbsw_lhcb_JniMAPMTFEB_##name(JNIEnv *env, jobject obj, jint v) \
{ put_bits(image, SIZE, 8 * (byte), width, v); }

#define FLAG(name, byte, bit) \
JNIEXPORT void JNICALL Java_cbsw_lhcb_JniMAPMTFEB_##name(JNIEnv *env, jobject obj, jboolean on) \
{ put_bits(image, SIZE, 8 * (byte) + (bit), 1, on); }

#define ADDRESS(name, byte, n) \
JNIEXPORT void JNICALL Java_cbsw_lhcb_JniMAPMTFEB_##name(JNIEnv *env, jobject obj, jintArray a) \
{ \
	jint v[n]; \
	(*env)->GetIntArrayRegion(env, a, 0, n, v); \
	for (int i = 0; i < n; i++) \
		put_bits(image, SIZE, 8 * ((byte) + i), 8, v[i]); \
}

ADDRESS(setDestinationMacAddress, 0, 6)
ADDRESS(setDestinationIpAddress, 6, 4)
ADDRESS(setSourceMacAddress, 10, 6)
ADDRESS(setSourceIpAddress, 16, 4)
FIELD(setIpProtocol, 20, 8)
FIELD(setIpTtl, 21, 8)
FIELD(setDummyIngressSize, 22, 16)
FIELD(setTruncationHwm, 24, 16)
FIELD(setMepEventCount, 26, 16)
FIELD(setEventLimit, 28, 32)
FIELD(setPulseCount, 32, 32)
FIELD(setPulseDelay, 36, 16)
FIELD(setLatency, 38, 16)
FIELD(setTriggerDelay, 40, 16)
FIELD(setStrobeLength, 42, 8)
FIELD(setSourcesEnable, 43, 8)
FIELD(setSourcesComplement, 44, 8)
FIELD(setSourcesTrigger, 45, 8)
FIELD(setClaroBaseAddr, 46, 8)
FIELD(setDACBaseAddr, 47, 8)
FIELD(setDACval, 48, 10)
FIELD(setBBVersion, 50, 8)
FIELD(setFEBVersion, 51, 8)
FIELD(setMarCmuxStop, 52, 8)
FIELD(setMarHoldDelay, 53, 8)
FIELD(setTag, 54, 32)
FLAG(setInvertFE, 58, 0)
FLAG(setEnableMIIM, 58, 1)
FLAG(setSkipSmb, 58, 2)
FLAG(setTestPulseEnable, 58, 3)
FLAG(setCLAROMISOCaptureEnable, 58, 4)
FLAG(setCLAROWRENEnable, 58, 5)
FLAG(setCLAROPOREnable, 58, 6)
FLAG(setDaqReset, 60, 0)
FLAG(setDummyIngressReset, 60, 1)
FLAG(setGate, 60, 2)
FLAG(setMepTfcControl, 60, 3)
FLAG(setMepFixedDestination, 60, 4)
FLAG(setTfcDecoderEnable, 60, 5)
FLAG(setGbePollEnable, 60, 6)

JNIEXPORT void JNICALL Java_cbsw_lhcb_JniMAPMTFEB_setMarCmuxrpt(JNIEnv *env, jobject obj, jboolean on, jint unit)
{
	put_bits(image, SIZE, 8 * 59 + unit - 1, 1, on);
}

JNIEXPORT void JNICALL Java_cbsw_lhcb_JniMAPMTFEB_setMarSkipCfg(JNIEnv *env, jobject obj, jboolean on, jint unit)
{
	put_bits(image, SIZE, 8 * 59 + unit + 1, 1, on);
}

JNIEXPORT void JNICALL Java_cbsw_lhcb_JniMAPMTFEB_setMarAdcEnable(JNIEnv *env, jobject obj, jint unit, jboolean on)
{
	put_bits(image, SIZE, 8 * 59 + unit + 3, 1, on);
}

/* getRegisterArray(b, len, off): the image into b at offset off. */
JNIEXPORT void JNICALL Java_cbsw_lhcb_JniMAPMTFEB_getRegisterArray___3BII(JNIEnv *env, jobject obj, jbyteArray b, jint len, jint off)
{
	copy_out(env, b, image, SIZE, len, off);
}
