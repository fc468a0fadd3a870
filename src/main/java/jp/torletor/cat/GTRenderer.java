/*
 * Drives the native game engine from the GL thread and carries out the engine's requests on the
 * Android side. Each onDrawFrame runs main, which sets the engine clock and steps ndkMain, then
 * polls the engine's bit flags (JNIFlag) and advances the camera sequence (CameraMain), sound, BGM
 * and banner logic, and finally sleeps to pad the frame to the CatMain budget. Camera start, end
 * and capture change the screen orientation, so the camera sequence waits for onSurfaceChanged to
 * report the new surface before acting, and the surface-change rebuild is skipped while a camera
 * change is pending. The other public methods load models, textures, fonts and motions, toggle the
 * name input, start purchases and move the banner, mostly through CatMain's static fields and
 * Handlers.
 */
package jp.torletor.cat;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import fps.Fps;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GTRenderer implements GLSurfaceView.Renderer {

	/**
	 * Cleared from outside to ask onSurfaceChanged for a full resource rebuild; onDrawFrame sets
	 * it back to true after every frame and passes it to the engine.
	 */
	static public boolean surfaceChanged = true;
	
	// アップグレード時に使用
	static public String[] requestId = new String[]{
		"jp.torletor.cat.jewel00",
		"jp.torletor.cat.coin00",
		"jp.torletor.cat.upgrade"
	};

	/**
	 * Scratch buffer for Texture2DLoadFont, sized w*h per call and set back to null after the
	 * native loader returns.
	 */
	static int[] pixels;
	/**
	 * CameraMain closes the camera on the next idle frame once this is true, and clears it.
	 */
	public static boolean pictEnd;                     //画像を受け取ったか否か
	
	
	/**
	 * Sets a 30 fps target and derives the frame length in ms from seconds per frame, e.g. 1/30 s
	 * gives (long)33.33 = 33; the image-valid flag starts false, and the sound and BGM players are
	 * built from the activity's application context before any surface exists.
	 */
	public GTRenderer() {
		Fps.GetInstance().SetTargetFps(30.0f);
		m_frameTime = (long)(Fps.GetInstance().GetTargetSpf()*1000.0f);
		
		ndkLoadFlag(false);
		
		m_sound = new SoundPlayer(CatMain.myDog.getApplicationContextMyDog());
		m_bgm = new BgmPlayer(CatMain.myDog.getApplicationContextMyDog());
		
	}
	/**
	 * Runs for each new GL context: the engine clock is reset to now and, if ndkInit already ran
	 * in an earlier context, ndkBlend is reapplied; on the first creation setup waits for the
	 * first onDrawFrame.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.d("testpas","GTRenderer : onSurfaceCreated");
		
		m_FrameSkipEnable = false;
		ndkTimerSet(System.currentTimeMillis());
		
		if( m_initflag )
			ndkBlend();
	}
	
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		Log.d("testpas","GTRenderer : onSurfaceChanged");
		
		m_FrameSkipEnable = false;
		
		gl.glViewport(0, 0, w, h);
		// While a camera start, end or capture is pending the orientation is changing, so the
		// engine keeps its screen size and resources and only the display-change flag below is
		// raised.
		if( !m_CameraChange ){
			ndkScreenSizeUpdate(w, h);
			
			// The rebuild runs only when surfaceChanged is false, and since onDrawFrame resets it
			// to true after every frame it must have been cleared after the last drawn frame;
			// textures and models are rebuilt before the dog parameter check and dog textures, and
			// the resume init runs last.
			if( !surfaceChanged ){
				ndkTex2DRebuild();
				ndkModelRebuild();
				ndkCheckDogParam();
				ndkDogTextureRebuild();
				ndkSetResumeInit(surfaceChanged);
				ndkResumeInit();
				Log.d("testpas", "GTRenderer : surfaceChanged");
			}
	
		}
		

	
		// Tells CameraMain the surface has its new size, so a pending camera step can go ahead on
		// the next frame.
		m_CameraDispChange = true;
		Log.d("testpas","GTRenderer : onSurfaceChanged_End");
	}
	
	public void onDrawFrame(GL10 gl) {
		// Engine init is done lazily on the first frame, where the GL context is current, and only
		// once per renderer.
		if( !m_initflag ){
			ndkInit();
			ndkCheckDogParam();
			
			m_initflag = true;
		}
		
		Fps.GetInstance().CalcFps();
		main(true);
		
		// Marks the surface as settled after each drawn frame, so a later onSurfaceChanged
		// rebuilds only if the flag is cleared again.
		surfaceChanged = true;
		ndkSetResumeInit(surfaceChanged);
		
		// Once no interstitial is playing, its view flag is dropped too.
		if( !CatMain.mIsInterstitial )
			CatMain.mIsInterstitialView = false;
		
		GooglePlayManagerMain();
		
		// フレームレートの固定
		CatMain.syncEnd = System.currentTimeMillis();
		// Pads the frame to CatMain.SYNC_WAIT ms from the previous frame's scheduled start; e.g.
		// with a 33 ms budget and a 20 ms frame it sleeps 13 ms, while a 40 ms frame gives -7,
		// which is clamped to 0 with no sleep.
		CatMain.syncWait = CatMain.SYNC_WAIT - (CatMain.syncEnd - CatMain.syncStart);
		if( CatMain.syncWait < 0 ){
			CatMain.syncWait = 0;
		}else{
			try{ Thread.sleep(CatMain.syncWait); }catch( Exception e ){}
		}
		// The next start is this frame's end plus the planned wait rather than a fresh clock read,
		// so any oversleep is charged to the next frame.
		CatMain.syncStart = CatMain.syncEnd + CatMain.syncWait;
	}
	
	/**
	 * Asks the UI side through AdHandler to show (number 1) or hide (number 0) the banner; while
	 * CatMain.m_Free is false the request is always hide, whatever flg says.
	 */
	public void SetAdmob(boolean flg){
		if (!CatMain.m_Free)
		{
			Message msgAd = new Message();
			Bundle myMsgAd= new Bundle();
			myMsgAd.putInt("number", 0);
			msgAd.setData(myMsgAd);
			CatMain.AdHandler.sendMessage(msgAd);
			return;
		}
		if( flg ){
			// admobを表示
	
			Message msgAd = new Message();
			Bundle myMsgAd= new Bundle();
			myMsgAd.putInt("number", 1);
			msgAd.setData(myMsgAd);
			CatMain.AdHandler.sendMessage(msgAd);	
			
		}else{
			// admobを非表示
			Message msgAd = new Message();
			Bundle myMsgAd= new Bundle();
			myMsgAd.putInt("number", 0);
			msgAd.setData(myMsgAd);
			CatMain.AdHandler.sendMessage(msgAd);
	
		}
	}
	/**
	 * Reads the engine's request word once per frame and acts on each set bit on its own, so
	 * several requests in one frame are all served in the order below; 0x1, 0x2 and 0x4 are camera
	 * start, end and picture, 0x8 and 0x10 market actions, 0x40 more games, the other single bits
	 * call CatMain's matching AdView methods, and 0x400 and 0x80000 switch the interstitial on and
	 * off.
	 */
	public void JNIFlag(){
		int flag = ndkFlagGet();
		int camera_start = (flag & 0x00000001);
		int camera_end = (flag & 0x00000002);	
		int camera_pict = (flag & 0x00000004);
		int marketview = (flag & 0x00000008);
		int marketsel = (flag & 0x00000010);
		int moregames = (flag & 0x00000040);
		int gt_ad = (flag & 0x00000080);
		int bass_ad = (flag & 0x00000100);
		int mydog_ad = (flag & 0x00000200);
		int mydog_ad_dummy = (flag & 0x00000800);

		int fly_ad = (flag & 0x00002000);
		int mydog2_ad = (flag & 0x00001000);
		int gt2_ad = (flag & 0x00004000);
		int bass2_ad = (flag & 0x00008000);
		int golf_ad = (flag & 0x00010000);
		int bowling_ad = (flag & 0x00020000);
		int darts_ad = (flag & 0x00040000);
		
		int beachflag_ad = (flag & 0x00100000);
		int archery_ad = (flag & 0x00200000);
		int ninja_ad = (flag & 0x00400000);
		int interstitial1 = (flag & 0x00000400);
		int interstitial2 = (flag & 0x00080000);
		// Each camera request changes orientation (start also hides the banner), then parks itself
		// in m_CameraSeq with m_CameraChange set and the display flag cleared, so CameraMain waits
		// for the next onSurfaceChanged.
		if (camera_start != 0)
		{
			Log.d("testpas","JNIFlag CameraStart");
			SetAdmob(false);
			CatMain.SetOrientation(true);
			m_CameraDispChange = false;
			m_CameraChange = true;
			m_CameraSeq = GT_CAMERA_START;
			
		}
		if (camera_end != 0)
		{
			Log.d("testpas","JNIFlag CameraEnd");
			CatMain.SetOrientation(false);
			// 回転時に画面が更新されない場合の対処
			m_CameraDispChange = false;
			m_CameraChange = true;
			m_CameraSeq = GT_CAMERA_END;
			
		};
		if (camera_pict != 0)
		{
			Log.d("testpas","JNIFlag CameraPic");
			CatMain.SetOrientation(false);
			ndkLoadCount( 10 );				//メイン側から画像取得時に来ると10になる
			ndkLoadFlag( true );			//画像が有効な状態ならtrue
			// The picture is taken on the camera handler's thread, not the GL thread; CameraMain
			// then waits on pictEnd to close the camera.
			CatMain.cameraHandler.post(CatMain.myDog::takePicture);	//撮影して保存
			m_CameraDispChange = false;
			m_CameraChange = true;
			m_CameraSeq = GT_CAMERA_PICT;
		}
	
		if (marketview != 0)
		{
			CatMain.MarketView();
		}
		if (marketsel != 0)
		{
			CatMain.MarketSelHandler.sendEmptyMessage(0);
			
		}
		if (moregames != 0)
		{
			CatMain.myDog.MoreGamesView();
		}
		if (gt_ad != 0)
		{
			CatMain.GtAdView();
	
		}
		if (gt2_ad != 0)
		{
			CatMain.Gt2AdView();
	
		}
		if (bass_ad != 0)
		{
			CatMain.BassAdView();
		}
		if (bass2_ad != 0)
		{
			CatMain.Bass2AdView();
		}
		if (fly_ad != 0)
		{
			CatMain.FlyAdView();
		}
		if (mydog_ad != 0)
		{
			CatMain.MyDogAdView();
		}
		if (mydog_ad_dummy != 0)
		{
			CatMain.MyStyleAdView();
		}
		if (mydog2_ad != 0)
		{
			CatMain.MyDog2AdView();
		}
		if (golf_ad != 0)
		{
			CatMain.GolfAdView();
		}
		if (bowling_ad != 0)
		{
			CatMain.BowlingAdView();
		}
		if (darts_ad != 0)
		{
			CatMain.DartsAdView();
		}
		if (beachflag_ad != 0)
		{
			CatMain.BeachFlagAdView();
		}
		if (archery_ad != 0)
		{
			CatMain.ArcheryAdView();
		}
		if (ninja_ad != 0)
		{
			CatMain.NinjaAdView();
		}
		// Interstitial requests go to AdHandler under the key interstitial, 1 to switch on and 2
		// to switch off; adChange sends the same off message when its timer runs out.
		if (interstitial1 != 0)
		{
			//動画広告スイッチオン
			Message msgInterstitial = new Message();
			Bundle myMsgInterstitial = new Bundle();
			myMsgInterstitial.putInt("interstitial", 1);
			msgInterstitial.setData(myMsgInterstitial);
			CatMain.AdHandler.sendMessage(msgInterstitial);

		}
		if (interstitial2 != 0)
		{
			//動画広告スイッチオフ
			Message msgInterstitial = new Message();
			Bundle myMsgInterstitial = new Bundle();
			myMsgInterstitial.putInt("interstitial", 2);
			msgInterstitial.setData(myMsgInterstitial);
			CatMain.AdHandler.sendMessage(msgInterstitial);
		}
	
	
	}
	
	/**
	 * Advances the camera sequence one step per frame; steps 0, 10 and 20 do nothing until
	 * onSurfaceChanged has set m_CameraDispChange, then act once and fall back to GT_CAMERA_NUM
	 * (-1), the idle state that only watches pictEnd.
	 */
	public void CameraMain(){
		switch( m_CameraSeq ){
		case GT_CAMERA_START:
			if( m_CameraDispChange ){
				// cameraadded keeps the camera view from being added twice; it is cleared whenever
				// a close message (camera 1) is sent.
				if( !CatMain.myDog.cameraadded ){
					// サーフェイスビューにカメラを描画
					Message msgCamera = new Message();
					Bundle myMsgCamera = new Bundle();
					myMsgCamera.putInt("camera", 0);
					msgCamera.setData(myMsgCamera);
					CatMain.cameraHandler.sendMessage(msgCamera);
					CatMain.myDog.cameraadded = true;
				}
				Log.d("testpas","CameraMain GT_CAMERA_START");
				m_CameraDispChange = false;
				m_CameraChange = false;
				m_CameraSeq = GT_CAMERA_NUM;
				
			}
			break;
		case GT_CAMERA_END:
			if( m_CameraDispChange ){
				Log.d("testpas","CameraMain GT_CAMERA_END");
				SetAdmob(true);
				m_CameraDispChange = false;
				m_CameraChange = false;
				m_CameraSeq = GT_CAMERA_NUM;
				// カメラの終了
				Message msgCamera = new Message();
				Bundle myMsgCamera = new Bundle();
				myMsgCamera.putInt("camera", 1);
				msgCamera.setData(myMsgCamera);
				CatMain.cameraHandler.sendMessage(msgCamera);
				CatMain.myDog.cameraadded = false;
			}
			break;
		case GT_CAMERA_PICT:
			// After a capture the banner returns and the engine's rotate flag is cleared, but the
			// camera stays open until pictEnd.
			if( m_CameraDispChange ){
				Log.d("testpas","CameraMain GT_CAMERA_PICT");
				SetAdmob(true);
				m_CameraDispChange = false;
				
				ndkRotateFlag( false );
				
				m_CameraChange = false;
				
				m_CameraSeq = GT_CAMERA_NUM;
			}
			break;
		case GT_CAMERA_NUM:
			//保存終了フラグ
			if( pictEnd ){
				// カメラの終了
				Message msgCamera = new Message();
				Bundle myMsgCamera = new Bundle();
				myMsgCamera.putInt("camera", 1);
				msgCamera.setData(myMsgCamera);
				CatMain.cameraHandler.sendMessage(msgCamera);
				CatMain.myDog.cameraadded = false;
				pictEnd = false;
			}
			break;
		}
	}
	
	/**
	 * Loads the current dog from the type the engine reports: body model first, then attachments
	 * and motion, after which every dog flag bit is set and the engine is told loading has ended;
	 * an unknown type loads no body or attachments but still sets motion and flags.
	 */
	public void changeDog()
	{
		Log.d("DOG","====dog_load_now====");
		int dogNum = ndkGetNowDogType();
		Log.d("testpas","ReadModelAFD dogNum:" + dogNum );
		switch( dogNum )
		{
			case TITLE_MOKO:
				CatMain.myDog.ReadModelAFD( DOG_MOKO );
				break;
			case TITLE_DEKA:
				CatMain.myDog.ReadModelAFD( DOG_DEKA );
				break;
			case TITLE_HOP:
				CatMain.myDog.ReadModelAFD( DOG_HOP );
				break;
			case TITLE_HOPPER:
				CatMain.myDog.ReadModelAFD( DOG_HOPPER );
				break;
			case TITLE_ATAMA:
				CatMain.myDog.ReadModelAFD( DOG_ATAMA );
				break;
			case TITLE_TAMA:
				CatMain.myDog.ReadModelAFD( DOG_TAMA );
				break;
			case TITLE_MARU:
				CatMain.myDog.ReadModelAFD( DOG_MARU );
				break;
			case TITLE_JOMON:
				CatMain.myDog.ReadModelAFD( DOG_JOMON );
				break;
			case TITLE_MICRO:
				CatMain.myDog.ReadModelAFD( DOG_MICRO );
				break;
		}
		changeAttach();
		changeMotion();
		ndkDogFlagSet( 0xffffffff );
		ndkSetDogModelLoadEnd();
		Log.d("DOG","====dog_load_end====");
	}
	public void changeAttach()
	{
		int dogNum = ndkGetNowDogType();
		switch( dogNum )
		{
		case TITLE_MOKO:
			attachLoad( DOG_MOKO );
			break;
		case TITLE_DEKA:
			attachLoad( DOG_DEKA );
			break;
		case TITLE_HOP:
			attachLoad( DOG_HOP );
			break;
		case TITLE_HOPPER:
			attachLoad( DOG_HOPPER );
			break;
		case TITLE_ATAMA:
			attachLoad( DOG_ATAMA );
			break;
		case TITLE_TAMA:
			attachLoad( DOG_TAMA );
			break;
		case TITLE_MARU:
			attachLoad( DOG_MARU );
			break;
		case TITLE_JOMON:
			attachLoad( DOG_JOMON );
			break;
		case TITLE_MICRO:
			attachLoad( DOG_MICRO );
			break;
		}
	}
	/**
	 * Loads the ATTACH_FILE_NUM models after a dog's body ID; for DOG_MOKO (5) that is IDs 6 to
	 * 11, which is why the next body, DOG_DEKA, is 12 and each dog block spans 7 IDs.
	 */
	private void attachLoad( int start )
	{
		for( int i = 0; i < ATTACH_FILE_NUM; i++ ){
			Log.d("DOG","====Attach_load_now====");
			CatMain.myDog.ReadModelAFD( start + i + 1);
			Log.d("DOG","====Attach_load_end====");
		}
	}
	/**
	 * Every type, listed or not, reaches the same branch and sets motion 1.
	 */
	public void changeMotion()
	{
		int dogNum = ndkGetNowDogType();
		switch( dogNum )
		{
			case TITLE_MOKO:
			case TITLE_DEKA:
			case TITLE_HOP:
			case TITLE_HOPPER:
			case TITLE_ATAMA:
			case TITLE_TAMA:
			case TITLE_MARU:
			case TITLE_JOMON:
			case TITLE_MICRO:
			default:
				Log.d("DOG","====dog_motion_now====");
				CatMain.ndkMotionSet( 1 );
				Log.d("DOG","====dog_motion_end====");
				break;
		}
	}
	
	public void loadRoomResource()
	{
		CatMain.myDog.ReadModelAFD( ROOM_TITLE );
	}
	public void load2dResourceNDK( int the2dID )
	{
		// テクスチャ
		CatMain.myDog.load2dResource( the2dID );
	
	}
	public void load3dModelResourceNDK( int the3dID )
	{
		CatMain.myDog.ReadModelAFD( the3dID );
	}

	/**
	 * The switch has only a default branch, so every motionID sets motion 1.
	 */
	public void loadMotionResourceNDK( int motionID )
	{
		switch( motionID )
		{
			default:
				Log.d("DOG","====dog_motion_now====");
				CatMain.ndkMotionSet(1);
				Log.d("DOG","====dog_motion_end====");
				break;
		}
	}
	

	
	/**
	 * One engine step: the clock and dog parameters are set before ndkMain so the step sees them,
	 * and the flag poll and camera step run after it so they see requests raised during this step;
	 * sound, BGM and banner logic follow.
	 */
	public void main(boolean isDraw)
	{
		ndkTimerSet(System.currentTimeMillis());
		ndkCheckDogParam();
		ndkMain(isDraw);

		JNIFlag();
		CameraMain();
		
		// bgm制御
		m_bgm.main();
		
		// sound制御
		m_sound.main();
		
		adChange();
	}
	
	
	/**
	 * Renders text to a bitmap with the shared Font settings and uploads its pixels as 2D texture
	 * ID; the font index is ID minus PNG_2D_NUM, e.g. ID 270 uses index 4, and a null bitmap
	 * returns without uploading.
	 */
	public void Texture2DLoadFont( int ID, String text, int size, int line, int color, int align  )
	{
		Log.d("testpas","Texture2DLoadFont : [" + text + "] " + size + " / " + line + " / " + color +" Start!!!");
		Font.setColor( color );		//ゲームで使うテキストは色は一律にして司令塔でカラーコードを設定する？
	
	
		Font.setSize( size );
		Bitmap tmp = Font.getBitmap( ID - PNG_2D_NUM,text,line,align);
		

		if (tmp == null) {
			return;
		}
	
		int w = tmp.getWidth();
		int h = tmp.getHeight();
		
		
		pixels = new int [w*h];
		// Copies the whole bitmap, stride w, into the static pixels buffer.
		tmp.getPixels(pixels, 0, w, 0, 0, w, h);
		
		Log.d("testpas","java" +tmp.getWidth()+" / "+tmp.getHeight() );

		
		CatMain.ndkTex2DLoader( ID, w, h, pixels);

		
		if (tmp != null){
			// Recycles until the bitmap reports itself recycled, pausing 50 ms between tries, then
			// waits another 50 ms before clearing the buffer.
			while(true){
				tmp.recycle();
				if (tmp.isRecycled())
				{
					break;
				}
				else
				{
					try{Thread.sleep(50);}catch(Exception e){}
				}
			}
		}
		try{Thread.sleep(50);}catch(Exception e){}
		Log.d("testpas","Texture2DLoadFont : [" + text + "] " + size + " / " + line + " / " + color +" End!!!");
		pixels = null;
				
	}
	/**
	 * Sends edit 1 to show the name input and edit 0 to hide it through editHandler, so the view
	 * change runs on that handler's thread.
	 */
	public void setDogName( boolean isOn )
	{
		//有効ならedittextを構え、無効ならedittextを収める
		if (isOn)	//EditText
		{
			Message msgEdit = new Message();
			Bundle myMsgEdit = new Bundle();
			myMsgEdit.putInt("edit", 1);
			msgEdit.setData(myMsgEdit);
			CatMain.editHandler.sendMessage(msgEdit);
	

		}	
		else
		{
			Message msgEdit = new Message();
			Bundle myMsgEdit = new Bundle();
			myMsgEdit.putInt("edit", 0);
			msgEdit.setData(myMsgEdit);
			CatMain.editHandler.sendMessage(msgEdit);
	

		}

	}
	
	/**
	 * itemID indexes requestId, so only 0 to 2 are valid; with no purchase helper the request is
	 * only logged.
	 */
	public void requestPurchase( int itemID )
	{
		Log.d("testpas", "Store::Request_java");

		// 安全のためヘルパーの存在を確認する。
		if (CatMain.mHelper != null) 
		{
			CatMain.StartPurchase(requestId[itemID]);
		}
	}
	
	/**
	 * Latest name text from setDogNameBuf, static and public, so it is shared by all renderers.
	 */
	public static String dogNameBuf = "";
	
	public void setDogNameBuf( String str )
	{
		dogNameBuf = str;
	}
	//--------------------------------
	// Admob制御関数
	//--------------------------------
	private int refreshInterval;
	/**
	 * Alternates between 0 and 1 to choose which refresh period comes next.
	 */
	private int isRefreshAd = 0;
	public static int refreshAdFlg = 1;
	/**
	 * Starts at 0, so the first frame with the banner shown triggers a refresh at once.
	 */
	private int refreshIntervalMax;
	/**
	 * Runs once per frame: when ndkPurchasedUpdate returns false the banner is hidden and nothing
	 * else runs; otherwise the interstitial timer counts down one per frame and sends the off
	 * message at 0, the engine's hidden flag sets adFlg (1 hides, 2 shows, other values leave it),
	 * and while shown the banner is refreshed on alternating periods.
	 */
	public void adChange(){

		if(!CatMain.ndkPurchasedUpdate()){
			CatMain.adFlg = false;
			SetAdmob(CatMain.adFlg);
			return;
		}
		
		if( CatMain.AdInterstitialTimer > 0 ){
			CatMain.AdInterstitialTimer--;
			if( CatMain.AdInterstitialTimer <= 0 ){
				CatMain.AdInterstitialTimer = 0;
				
				//動画広告スイッチオフ
				Message msgInterstitial = new Message();
				Bundle myMsgInterstitial = new Bundle();
				myMsgInterstitial.putInt("interstitial", 2);
				msgInterstitial.setData(myMsgInterstitial);
				CatMain.AdHandler.sendMessage(msgInterstitial);
			}
		}
	
		
		if (ndkGetAdHiddenFlg() == 1){					//ガチャ広告中は広告表示しない
			adHiddenFlg = 1;
			CatMain.adFlg = false;
			SetAdmob(CatMain.adFlg);
		}
		else if (ndkGetAdHiddenFlg() == 2){				//ガチャ以外では広告表示
			CatMain.adFlg = true;
			
			SetAdmob(CatMain.adFlg);
		
		}
		
		// ＊省略可＊
		if( !CatMain.adFlg ){
			// admobが非表示の場合は処理しない
			return;
		}
	
		// ＊＃リセット時間＃＊の変更が必要
		refreshInterval++;
		// Periods alternate: a refresh in mode 1 then waits 2700 frames and one in mode 2 waits
		// 900, about 90 s and 30 s at the 30 fps target; the counter must exceed the max, so a
		// period lasts max+1 frames.
		if( refreshInterval > refreshIntervalMax ){
	
			refreshInterval = 0;
			if( isRefreshAd == 1 ){
				isRefreshAd = 0;
				refreshAdFlg = 2;
				refreshIntervalMax = 900;
				SetAdmob(true);
			}
			else{
				isRefreshAd = 1;
				refreshAdFlg = 1;
				refreshIntervalMax = 2700;
				SetAdmob(true);
			}
		}
	
		
	}

	public void doneInput()
	{
		CatMain.myDog.doneInput();
	}
	public void PushQuitGame()
	{
		Log.d("testpas","-----PushQuitGame");
		CatMain.m_isForceExit = true;
		CatMain.myDog.finish();
	}
	public void ClosePushBackView()
	{
		Log.d("testpas","-----ClosePushBackView");
		CatMain.mPushBackKey = false;
	}
	public void DisplayRectangle()
	{
		CatMain.myDog.SetPushBackKey( true );
	}
	
	/**
	 * These three set CatMain's two banner placement flags: top is bottom false with right true,
	 * and bottom can be right or left.
	 */
	public void ChangeAdPositionTop()
	{
		CatMain.mAdPositionBottom = false;
		CatMain.mAdPositionRight= true;
	}
	public void ChangeAdPositionBottomRight()
	{
		CatMain.mAdPositionBottom = true;
		CatMain.mAdPositionRight= true;
	}
	public void ChangeAdPositionBottomLeft()
	{
		CatMain.mAdPositionBottom = true;
		CatMain.mAdPositionRight= false;
	}
	
	/**
	 * Drains the engine's queue of game-service requests once per frame; each entry's ID indexes
	 * both the achievement and leaderboard ID arrays, an out-of-range ID gives null and skips the
	 * actions that need it, one entry may trigger several actions, and the queue is cleared only
	 * after all entries are handled.
	 */
	private void GooglePlayManagerMain()
{
		// エンジンが溜めたゲームサービスの要求をクライアントに渡してからクリアする
		int size = ndkGooglePlayManagerGetSendDataArraySize();
		// An empty queue returns before the resource arrays are read, so idle frames cost only one
		// native call.
		if( size <= 0 ){
			return;
		}
		String[] achievements = CatMain.myDog.getResources().getStringArray(R.array.achievement_ids);
		String[] leaderboards = CatMain.myDog.getResources().getStringArray(R.array.leaderboard_ids);
		for( int i = 0; i < size; i++ ){
			int id = ndkGooglePlayManagerGetSendDataID(i);
			int param = ndkGooglePlayManagerGetSendDataParam(i);
			// For example, with 5 achievement IDs an ID of 5 gives null here and skips unlock and
			// increment for that entry.
			String achievement = (id >= 0 && id < achievements.length) ? achievements[id] : null;
			String leaderboard = (id >= 0 && id < leaderboards.length) ? leaderboards[id] : null;
			if( ndkGooglePlayManagerIsSendDataReportAchievement(i) != 0 && achievement != null ){
				CatMain.mGamesClient.unlockAchievement(achievement);
			}
			if( ndkGooglePlayManagerIsSendDataIncrementAchievement(i) != 0 && achievement != null ){
				// param is the increment step here and the score for submitScore.
				CatMain.mGamesClient.incrementAchievement(achievement, param);
			}
			if( ndkGooglePlayManagerIsSendDataReportScore(i) != 0 && leaderboard != null ){
				CatMain.mGamesClient.submitScore(leaderboard, param);
			}
			if( ndkGooglePlayManagerIsSendDataBeginAchievement(i) != 0 ){
				CatMain.mGamesClient.showAchievements();
			}
			if( ndkGooglePlayManagerIsSendDataBeginLeaderboard(i) != 0 && leaderboard != null ){
				CatMain.mGamesClient.showLeaderboard(leaderboard);
			}
			if( ndkGooglePlayManagerIsSendDataBeginAllLeaderboard(i) != 0 ){
				CatMain.mGamesClient.showAllLeaderboards();
			}
			if( ndkGooglePlayManagerIsSendDataBeginLogin(i) != 0 ){
				CatMain.mGamesClient.signIn();
			}
			if( ndkGooglePlayManagerIsSendDataBeginLogout(i) != 0 ){
				CatMain.mGamesClient.signOut();
			}
		}
		ndkGooglePlayManagerSendDataArrayClear();
}
	
	// フレーム落ち対策
	protected boolean m_isFrameSkip = true;
	protected boolean m_FrameSkipEnable = false;
	
	private long m_sleepTime = 0;
	/**
	 * Derived in the constructor from the target fps.
	 */
	private long m_frameTime;	// 1フレームの時間
	
	/**
	 * Set after ndkInit on the first frame; later GL contexts check it to call ndkBlend.
	 */
	private boolean m_initflag = false;
	private SoundPlayer m_sound;
	private BgmPlayer m_bgm;

	/**
	 * Camera sequence steps; GT_CAMERA_NUM (-1) is the idle state.
	 */
	public final int GT_CAMERA_START = 0;
	public final int GT_CAMERA_END = 10;
	public final int GT_CAMERA_PICT = 20;
	public final int GT_CAMERA_NUM = -1;


	private int m_CameraSeq = -1;		// カメラを呼び出すときのシーケンス
	/**
	 * Set by onSurfaceChanged, cleared when a camera request arrives or a camera step runs.
	 */
	private boolean m_CameraDispChange = false;
	/**
	 * True while a camera step is pending; stops onSurfaceChanged from updating the engine's
	 * screen size or rebuilding.
	 */
	private boolean m_CameraChange = false;
	/**
	 * Offset between 2D texture IDs and Font bitmap indices in Texture2DLoadFont.
	 */
	private static final int PNG_2D_NUM 			= 266;

	final int TEXTURE_SIZE_X_MAX = 1024;
	final int TEXTURE_SIZE_Y_MAX = 1024;

	// JNI
	public static native void ndkGardenTimerInit( long time );

	public static native void ndkGooglePlayManagerSendDataArrayClear();
	public static native int ndkGooglePlayManagerIsSendDataReportAchievement( int index );
	public static native int ndkGooglePlayManagerIsSendDataIncrementAchievement( int index );
	public static native int ndkGooglePlayManagerIsSendDataReportScore( int index );
	public static native int ndkGooglePlayManagerIsSendDataBeginAchievement( int index );
	public static native int ndkGooglePlayManagerIsSendDataBeginLeaderboard( int index );
	public static native int ndkGooglePlayManagerIsSendDataBeginAllLeaderboard( int index );
	public static native int ndkGooglePlayManagerIsSendDataBeginLogin( int index );
	public static native int ndkGooglePlayManagerIsSendDataBeginLogout( int index );
	public static native int ndkGooglePlayManagerGetSendDataParam( int index );
	public static native int ndkGooglePlayManagerGetSendDataID( int index );
	public static native int ndkGooglePlayManagerGetSendDataArraySize();
	

	public native void ndkScreenSizeUpdate(int w, int h);
	public native void ndkSetAttachModelLoadEnd();
	public native void ndkSetDogModelLoadEnd();
	
	public native void ndkInit();
	public native void ndkMain(boolean isDraw);
	public static native void ndkTimerSet(long time);	// ゲーム開始時に０分からテンポを合わせる時間



	public native void ndkBlend();
	public native void ndkTex2DRebuild();
	public native void ndkModelRebuild();
	public native void ndkCheckDogParam();
	public native void ndkDogTextureRebuild();
	public native int ndkDogFlagGet();
	public native int ndkAttachFlagGet();
	public native void ndkAttachFlagSet(int attachFlag);
	public native void ndkDogFlagSet(int dogFlag);
	public native int ndkFlagGet();
	public native int ndkGetAdHiddenFlg();
	/**
	 * Set to 1 by adChange when the engine asks to hide the banner.
	 */
	int adHiddenFlg = 0;
	public static native int ndkGetNowDogType();
	public static native int ndkGetNowDogColor();
	public native void ndkSetResumeInit( boolean resume );
	public native void ndkResumeInit();
	
	public native void ndkLoadFlag(boolean flag);
	public native void ndkRotateFlag(boolean flag);
	public native void ndkLoadCount(int size);

	
	 // 犬名のＩＤ
    static final int TITLE_MOKO 	= 0;
    /**
     * Dog type values returned by ndkGetNowDogType and used as switch cases in changeDog and
     * changeAttach.
     */
    static final int TITLE_DEKA		= 1;
    static final int TITLE_HOP 		= 2;
    static final int TITLE_HOPPER 	= 3;
    static final int TITLE_ATAMA	= 4;
    static final int TITLE_TAMA		= 5;
    static final int TITLE_MARU		= 6;
    static final int TITLE_JOMON	= 7;
    static final int TITLE_MICRO	= 8;


    /**
     * First model ID of each dog's block, the body; its attachments follow at +1 to +6 (see
     * attachLoad).
     */
    static final int DOG_MOKO 		= 5;
    static final int DOG_DEKA 		= 12;
    static final int DOG_HOP 		= 19;
    static final int DOG_HOPPER 	= 26;
    static final int DOG_ATAMA 		= 33;
    static final int DOG_TAMA 		= 40;
    static final int DOG_MARU 		= 47;
    static final int DOG_JOMON 		= 54;
    static final int DOG_MICRO 		= 61;

    static final int ATTACH_FILE_NUM 		= 6;
    
    static final int ROOM_TITLE   = 4;
}
