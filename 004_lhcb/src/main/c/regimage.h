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

#endif
