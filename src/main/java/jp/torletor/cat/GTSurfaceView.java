/*
 * Hosts the GL surface that runs GTRenderer and forwards touches to the native engine. The engine
 * gets the screen size before the renderer is built, and the surface asks for an RGBA 8888 config
 * with a 16-bit depth buffer on a translucent holder. Touch events become action codes for up to
 * two fingers and are pushed with their coordinates.
 */
package jp.torletor.cat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class GTSurfaceView extends GLSurfaceView {

	private GTRenderer m_renderer;	// Rendererのインスタンス

	/**
	 * コンストラクタ.
	 * 
	 * @param context
	 * @param x
	 * @param y
	 */
	public GTSurfaceView(Context context,int x,int y) {
		super(context);
		ndkScreenSizeInit(x,y);
		m_renderer = new GTRenderer();

		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setRenderer(m_renderer); // GLSurfaceViewにRendererをセット
		
		getHolder().setFormat(PixelFormat.TRANSLUCENT); // Make translucent
	}

	// 調査用
	boolean touch1 = false;
	boolean touch2 = false;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if( CatMain.mIsInterstitial ){
			// インタースティシャル広告が再生中のため処理しない
			return true;
		}
		
		int finger_num = event.getPointerCount();
		// Only the first two pointers are reported, and the count passed to the engine is at most
		// 2.
		if(finger_num>2){finger_num=2;}

		for (int i= 0 ; i<finger_num ; i++)
		{
			// Codes sent to the engine: 1 cancel, 2 down, 3 move, 4 up; 0 means nothing is sent.
			int action = 0;
			// getAction() is compared whole, with its pointer-index bits, so ACTION_POINTER_DOWN
			// matches only a pointer-0 down and ACTION_POINTER_2_DOWN below only a pointer-1 down.
			if (i==0)
			{
				if(event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					action = 1;
					touch1 = false;
				}
				else if(event.getAction() == MotionEvent.ACTION_POINTER_DOWN || (event.getAction() == MotionEvent.ACTION_DOWN && !touch1))
				{
					action = 2;
					touch1 = true;
				}
				else if(event.getAction() == MotionEvent.ACTION_MOVE && touch1)
				{
					action = 3;
				}
				else if(event.getAction() == MotionEvent.ACTION_POINTER_UP || (event.getAction() == MotionEvent.ACTION_UP && touch1))
				{
					action = 4;
					touch1 = false;
				}
			}
			else	//2点めは調査用なのでいまのとこそのまま実装
			{
				//2点目がタッチ以外の操作を受け付けなかったので後で追加
				//このif文の実装により1点目のcanceledにより2点目のタッチが発生しない
				if(event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					action = 1;
					touch2 = false;
				}
				else if(event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN)			//マルチタッチの処理
				{
					action = 2;
					touch2 = true;
				}
				else if(event.getAction() == MotionEvent.ACTION_MOVE && touch2)
				{
					action = 3;
				}
				else if(event.getAction() == MotionEvent.ACTION_POINTER_2_UP || (event.getAction() == MotionEvent.ACTION_UP && touch2))
				{
					action = 4;
					touch2 = false;
				}
			}
			if (action!=0)
			{
				ndkUpdateMultiMotionEvent(finger_num, i, action, (int)event.getX(i), (int)event.getY(i));
			}
		}
		
		// Every event is consumed, including those ignored during an interstitial.
		return true;
	}
	
	// JNI
	public native void ndkUpdateMotionEvent(int count, int index, int action);
	public native void ndkUpdateMultiMotionEvent(int count, int index, int action, int x, int y);
	public native void ndkScreenSizeInit(int w, int h);
	
}
