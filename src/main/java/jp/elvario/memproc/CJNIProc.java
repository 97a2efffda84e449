/*
 * A wrapper around the native HMClean library, which is loaded when the class is initialized. Each
 * public method forwards directly to its native counterpart, and ndk_SetThreadCount is called
 * directly.
 */
package jp.elvario.memproc;

public class CJNIProc
{
	static {
		System.loadLibrary("HMClean");
    }
	
	public boolean getBuffer (long allocSize){
		return ndk_GetBuffer(allocSize);
	}
	
	public void releaseBuffer(){
		ndk_ReleaseBuffer();
	}
	
	public void setCancelFlag(boolean cancel)
	{
		ndk_SetCancelFlag(cancel);
	}
	
	
	public native boolean ndk_GetBuffer(long allocSize);
	public native void ndk_ReleaseBuffer();
	public native void ndk_SetCancelFlag(boolean cancel);
	public native void ndk_SetThreadCount(int threadCount);

	public CJNIProc()
	{
	}
}
