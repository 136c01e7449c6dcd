/*
 * Shared by the register-image libraries: each keeps one image in a static byte array, filled
 * bit by bit, least significant bit first (bit n is bit n%8 of byte n/8), so multi-byte fields
 * are little-endian.
 */
#ifndef REGIMAGE_H
#define REGIMAGE_H

#include <jni.h>

/* Stores the low width bits of v at bit pos of img (size bytes); a field outside img is dropped. */
static void put_bits(unsigned char *img, int size, int pos, int width, long long v)
{
	if (pos < 0 || pos + width > 8 * size)
		return;
	for (int i = 0; i < width; i++, pos++) {
		if ((v >> i) & 1)
			img[pos / 8] |= 1 << (pos % 8);
		else
			img[pos / 8] &= ~(1 << (pos % 8));
	}
}

/* Copies len bytes (at most size) of img into b from offset off. */
static void copy_out(JNIEnv *env, jbyteArray b, const unsigned char *img, int size, jint len, jint off)
{
	(*env)->SetByteArrayRegion(env, b, off, len < size ? len : size, (const jbyte *) img);
}

/*
 * Libraries of several ASICs keep image[NASIC * ASIC_SIZE]; ASIC a's image starts at byte
 * a * ASIC_SIZE, and an ASIC out of range is dropped.
 */
#define PUT_ASIC(asic, pos, width, v) \
	if ((asic) >= 0 && (asic) < NASIC) \
		put_bits(image + (asic) * ASIC_SIZE, ASIC_SIZE, pos, width, v)

/* A per-ASIC setter (value, asic): width bits at pos. */
#define ASIC_FIELD(cls, name, pos, width) \
JNIEXPORT void JNICALL Java_cbsw_lhcb_##cls##_##name(JNIEnv *env, jobject obj, jint v, jint asic) \
{ PUT_ASIC(asic, pos, width, v); }

/* A per-channel setter (channel, value, asic): width bits at base + channel * stride. */
#define CHANNEL(cls, name, base, stride, width) \
JNIEXPORT void JNICALL Java_cbsw_lhcb_##cls##_##name(JNIEnv *env, jobject obj, jint ch, jint v, jint asic) \
{ PUT_ASIC(asic, (base) + ch * (stride), width, v); }

/* getRegisterArray(asic, b, len, off): ASIC asic's image into b at offset off. */
#define GET_REGISTER_ARRAY(cls) \
JNIEXPORT void JNICALL Java_cbsw_lhcb_##cls##_getRegisterArray__I_3BII(JNIEnv *env, jobject obj, jint asic, jbyteArray b, jint len, jint off) \
{ \
	if (asic >= 0 && asic < NASIC) \
		copy_out(env, b, image + asic * ASIC_SIZE, ASIC_SIZE, len, off); \
}

#endif
