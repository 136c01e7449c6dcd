/*
 * Stand-in for Digilent's JniAdeptDepp library and the FPGA board behind it; no real board or
 * DEPP link is used.
 *
 * The board named NAME is the file $DEPP_DIR/NAME (DEPP_DIR unset: the current folder). Opening
 * fails when that file does not exist (an unplugged board); otherwise the file is grown to 1 MiB
 * and mapped shared, so another process can read and write the board's memory.
 *
 * 256 registers in blocks of 16. For block k (base b = 16*k), registers b and b+1 hold a 16-bit
 * word address (low, high) and register b+2 is the data port of the block's 64 KiB memory at file
 * offset k*65536: each write stores a byte at the word address, each read returns one, and either
 * advances the address by one. All other registers are plain bytes.
 *
 * One mapping and one register set serve every JniAdeptDepp object of the process, so each call
 * holds one lock: a program opening the board cannot unmap memory that another one is reading.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>

#define MEM_SIZE (16 * 65536)

static unsigned char *mem;
static unsigned char regs[256];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jint unlock(jint result)
{
	pthread_mutex_unlock(&lock);
	return result;
}

static unsigned char *port(int reg)
{
	int b = reg & 0xf0;
	int word = regs[b] | (regs[b + 1] << 8);
	unsigned char *p = mem + (b >> 4) * 65536 + word;
	word = (word + 1) & 0xffff;
	regs[b] = word & 0xff;
	regs[b + 1] = word >> 8;
	return p;
}

static void put(int reg, unsigned char v)
{
	reg &= 0xff;
	if ((reg & 0xf) == 2)
		*port(reg) = v;
	else
		regs[reg] = v;
}

static unsigned char get(int reg)
{
	reg &= 0xff;
	return (reg & 0xf) == 2 ? *port(reg) : regs[reg];
}

static void unmap(void)
{
	if (mem)
		munmap(mem, MEM_SIZE);
	mem = NULL;
}

JNIEXPORT jint JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_deppOpen(JNIEnv *env, jobject obj, jstring name)
{
	const char *dir = getenv("DEPP_DIR");
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	char path[4096];
	snprintf(path, sizeof path, "%s/%s", dir ? dir : ".", n);
	(*env)->ReleaseStringUTFChars(env, name, n);

	int fd = open(path, O_RDWR);
	if (fd < 0)
		return 0;
	struct stat st;
	if (fstat(fd, &st) == 0 && st.st_size < MEM_SIZE && ftruncate(fd, MEM_SIZE) != 0) {
		close(fd);
		return 0;
	}
	void *m = mmap(NULL, MEM_SIZE, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
	close(fd);
	if (m == MAP_FAILED)
		return 0;
	pthread_mutex_lock(&lock);
	unmap();
	mem = m;
	return unlock(1);
}

JNIEXPORT jint JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_deppClose(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	int was = mem != NULL;
	unmap();
	return unlock(was);
}

/* in: register addresses; out: one value read from each. */
JNIEXPORT jint JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_deppGetSet(JNIEnv *env, jobject obj, jbyteArray in, jbyteArray out)
{
	pthread_mutex_lock(&lock);
	if (!mem)
		return unlock(0);
	jsize n = (*env)->GetArrayLength(env, in);
	if ((*env)->GetArrayLength(env, out) < n)
		n = (*env)->GetArrayLength(env, out);
	jbyte *a = (*env)->GetByteArrayElements(env, in, NULL);
	jbyte *v = (*env)->GetByteArrayElements(env, out, NULL);
	for (jsize i = 0; i < n; i++)
		v[i] = get(a[i]);
	(*env)->ReleaseByteArrayElements(env, in, a, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out, v, 0);
	return unlock(1);
}

/* Fills out with repeated reads of one register. */
JNIEXPORT jint JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_deppGetRepeat(JNIEnv *env, jobject obj, jbyte reg, jbyteArray out)
{
	pthread_mutex_lock(&lock);
	if (!mem)
		return unlock(0);
	jsize n = (*env)->GetArrayLength(env, out);
	jbyte *v = (*env)->GetByteArrayElements(env, out, NULL);
	for (jsize i = 0; i < n; i++)
		v[i] = get(reg);
	(*env)->ReleaseByteArrayElements(env, out, v, 0);
	return unlock(1);
}

/* in: address/value pairs. */
JNIEXPORT jint JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_deppPutSet(JNIEnv *env, jobject obj, jbyteArray in)
{
	pthread_mutex_lock(&lock);
	if (!mem)
		return unlock(0);
	jsize n = (*env)->GetArrayLength(env, in);
	jbyte *a = (*env)->GetByteArrayElements(env, in, NULL);
	for (jsize i = 0; i + 1 < n; i += 2)
		put(a[i], a[i + 1]);
	(*env)->ReleaseByteArrayElements(env, in, a, JNI_ABORT);
	return unlock(1);
}

/* Writes every byte of in to one register. */
JNIEXPORT jint JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_deppPutRepeat(JNIEnv *env, jobject obj, jbyte reg, jbyteArray in)
{
	pthread_mutex_lock(&lock);
	if (!mem)
		return unlock(0);
	jsize n = (*env)->GetArrayLength(env, in);
	jbyte *v = (*env)->GetByteArrayElements(env, in, NULL);
	for (jsize i = 0; i < n; i++)
		put(reg, v[i]);
	(*env)->ReleaseByteArrayElements(env, in, v, JNI_ABORT);
	return unlock(1);
}
