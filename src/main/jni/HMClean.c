/*
 * HMClean: the native side of jp.elvario.memproc.CJNIProc.
 * ndk_GetBuffer takes the asked number of 4-byte words from the system, split over the thread
 * count, and holds it until ndk_ReleaseBuffer frees all of it. The cancel flag stops the threads
 * early.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <sys/mman.h>
#include <unistd.h>

typedef struct Block
{
	void *addr;
	size_t size;
	struct Block *next;
} Block;

typedef struct
{
	pthread_t thread;
	int started;
	size_t size;
	void *addr;
	int ok;
} Share;

static volatile int cancelFlag = 0;
static int threadCount = 1;
/* Every mapping taken so far; held under bufferLock, which a running getBuffer also holds, so
 * that no mapping is released while a thread still writes to it. */
static Block *blocks = NULL;
static pthread_mutex_t bufferLock = PTHREAD_MUTEX_INITIALIZER;

/* Maps one thread's share and writes to every page, so the system really hands it over. */
static void *allocShare(void *arg)
{
	Share *share = (Share *)arg;
	size_t page = (size_t)sysconf(_SC_PAGESIZE);
	size_t off;

	if (share->size == 0) {
		share->ok = !cancelFlag;
		return NULL;
	}
	share->addr = mmap(NULL, share->size, PROT_READ | PROT_WRITE, MAP_PRIVATE | MAP_ANONYMOUS, -1, 0);
	if (share->addr == MAP_FAILED) {
		share->addr = NULL;
		return NULL;
	}
	for (off = 0; off < share->size; off += page) {
		if (cancelFlag) {
			return NULL;
		}
		((volatile char *)share->addr)[off] = 1;
	}
	share->ok = 1;
	return NULL;
}

static void keepBlock(void *addr, size_t size)
{
	Block *block = malloc(sizeof(Block));
	if (block == NULL) {
		munmap(addr, size);
		return;
	}
	block->addr = addr;
	block->size = size;
	block->next = blocks;
	blocks = block;
}

JNIEXPORT jboolean JNICALL Java_jp_elvario_memproc_CJNIProc_ndk_1GetBuffer(JNIEnv *env, jobject thiz, jlong allocSize)
{
	int count = threadCount;
	size_t total = (size_t)allocSize * 4;
	Share *shares = calloc(count, sizeof(Share));
	jboolean result = JNI_TRUE;
	int i;

	if (shares == NULL) {
		return JNI_FALSE;
	}

	pthread_mutex_lock(&bufferLock);
	for (i = 0; i < count; i++) {
		/* The last thread also takes what the division leaves over. */
		shares[i].size = total / count + (i == count - 1 ? total % count : 0);
		shares[i].started = (pthread_create(&shares[i].thread, NULL, allocShare, &shares[i]) == 0);
	}
	for (i = 0; i < count; i++) {
		if (shares[i].started) {
			pthread_join(shares[i].thread, NULL);
		}
		if (shares[i].addr != NULL) {
			keepBlock(shares[i].addr, shares[i].size);
		}
		if (!shares[i].started || !shares[i].ok) {
			result = JNI_FALSE;
		}
	}
	pthread_mutex_unlock(&bufferLock);

	free(shares);
	return result;
}

JNIEXPORT void JNICALL Java_jp_elvario_memproc_CJNIProc_ndk_1ReleaseBuffer(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&bufferLock);
	while (blocks != NULL) {
		Block *next = blocks->next;
		munmap(blocks->addr, blocks->size);
		free(blocks);
		blocks = next;
	}
	pthread_mutex_unlock(&bufferLock);
}

JNIEXPORT void JNICALL Java_jp_elvario_memproc_CJNIProc_ndk_1SetCancelFlag(JNIEnv *env, jobject thiz, jboolean cancel)
{
	cancelFlag = (cancel == JNI_TRUE);
}

JNIEXPORT void JNICALL Java_jp_elvario_memproc_CJNIProc_ndk_1SetThreadCount(JNIEnv *env, jobject thiz, jint count)
{
	threadCount = (count < 1) ? 1 : count;
}
