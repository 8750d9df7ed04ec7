/*
 * Java side of the native brilabex engine, whose library loads once when the class initializes.
 * The constructor captures the holder's surface and calls InitJavaObjects, then keeps the surface
 * field current through holder callbacks. BitBlt draws one rectangle of engine pixels onto that
 * surface; the activity's subclass calls it from DoDraw.
 */
package com.brilabex.drive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Thin Java side of the native "brilabex" engine. It forwards input and lifecycle calls, and the
 * native code calls the protected methods back. Their defaults do nothing, or report no network,
 * no contacts and failed sound init (-1).
 */
public class BrilabexMain extends SurfaceView { 
	
	/**
	 * Replaced on each create and change callback and set to null on destroy; BitBlt locks
	 * whatever it holds at call time.
	 */
	private Surface surface;

	static {
		System.loadLibrary("brilabex");
	}
	
	public native void KeyMessage(int nKeyCode, int nAction, boolean bChar);
	
	public native void MouseMessage(float x, float y, float nAction);
	
	public native void SurfaceCreated();
	public native void HelperWinMain(String args);  
    
	public native void SurfaceRotate(int nWidth, int nHeight);
	public native void Quit();
	public native void SetDPI(float fDpi);
	public native void SetDeviceKey(String strKey);
    
	public native void InitJavaObjects();
	public native void SetGpsData(String strGPS, long nTime);
    public native void SetGpsStatus(int nGpsStatus);
    
    protected void DoDraw(int[] pixels, int sx, int sy, int sw, int sh) {
    }
    
    protected void PhoneCall(String strNumber) {    	
    }
    
    protected void SmsSend(String strNumber, String strText) {    	
    }
        
    protected boolean PhoneHasNetwork() {
    	return false;
    }
    
    protected boolean PhoneIsRoaming() {
    	return false;
    }
    	
    protected int ContactsGetCount() {
    	return 0;            		
    }

    protected boolean ContactsReset() {
    	return false;            		
    }

    protected String ContactsReadNext() {
    	return null;
    }
        
    protected int SoundInit(long lRate, int nChannels) {
    	return -1;
    }
    	
    protected void SoundSetVolume(int nVolume) {
    }
    	
    protected void SoundWrite(byte[] buffer, int nSize) {    	
    }

    protected void SoundPlay() {
    }

    protected void SoundStop() {
    }    

    public BrilabexMain(Context context, SurfaceHolder holder) {
        super(context);

        surface = holder.getSurface();
        // Called before the holder callbacks are registered and before the constructor returns to
        // the caller.
        InitJavaObjects();
        
        holder.addCallback( 
        		new SurfaceHolder.Callback() {
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				        surface = holder.getSurface();
					}

					public void surfaceCreated(SurfaceHolder holder) {
				        surface = holder.getSurface();
					}

					public void surfaceDestroyed(SurfaceHolder holder) {
				        surface = null;
					}							
        		});
    }
    
    /**
     * Locks only the dirty rectangle, wraps pixels as an sw by sh bitmap, and draws it at (sx,
     * sy). Example: sx 10, sy 20, sw 100, sh 50 gives rect (10, 20, 110, 70); pixels must hold at
     * least 5000 ints.
     */
    public void BitBlt(int[] pixels, int sx, int sy, int sw, int sh) {
    	if (pixels != null) {
	    	Canvas canvas = null;
	    	
    		try {
    			Rect dirty = new Rect(sx, sy, sx + sw, sy + sh);
		        canvas = surface.lockCanvas(dirty);		        
		        
		        // The int array is read as ARGB colors and stored in RGB 565, so alpha and low
		        // color bits are lost.
		        Bitmap bm = Bitmap.createBitmap(pixels, sw, sh, Bitmap.Config.RGB_565);

		        // optimalization
		        canvas.clipRect(dirty, Region.Op.REPLACE);
		        canvas.drawBitmap(bm, sx, sy, null);
				
			} catch (Surface.OutOfResourcesException e) {
				e.printStackTrace();
			} finally {
				// Posting happens only when the lock succeeded, including after an exception while
				// drawing.
				if (canvas != null) 
					surface.unlockCanvasAndPost(canvas);		        	
			}
    	}
    }

}
