package com.drarilia.thermalcamerafilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceView;

/**
 * A drawing that displays the latest processed camera frame bitmap.
 * If no frame exists yet, invoking onDraw results in a black
 * fullscreen drawing with a loading text, otherwise the frame is drawn.
 */
public class CameraDrawer extends SurfaceView {
    
    public Bitmap frame = null;
    public Rect srcRect = new Rect( 0, 0, 0, 0 );
    public Rect destRect = new Rect( 0, 0, 0, 0 );
    public Paint paint = new Paint();
    public String loadingText = getResources().getString(R.string.loading_thermal);
	
	public CameraDrawer( Context context, AttributeSet ats )
	{
		super( context, ats );
		paint.setColor(Color.WHITE);
		paint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
		// SurfaceView skips onDraw unless this flag is cleared.
		setWillNotDraw(false);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}

	@Override
	public void onDraw( Canvas canvas )
	{
		if( frame != null )
		{
			// The rects are reused to avoid allocating in onDraw. The frame is stretched to the
			// full view, so its aspect ratio is not kept.
			srcRect.right = frame.getWidth();
			srcRect.bottom = frame.getHeight();
			destRect.right = getWidth();
			destRect.bottom = getHeight();
			canvas.drawBitmap( frame, srcRect, destRect, null );
		}
		else {
			canvas.drawColor(Color.BLACK);
			canvas.drawText(loadingText, getWidth() / 2.0f, getHeight() / 2.0f, paint);
		}
	}

    public void setNewBitmap(Bitmap bitmap)
    {
		// Called from onProgressUpdate on the UI thread, where invalidate is allowed.
		this.frame = bitmap;
    	invalidate();
    }
}
