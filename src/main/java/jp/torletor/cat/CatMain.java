/*
 * Hosts the native game engine in a full-screen Activity and does the platform work the engine
 * asks for. The static fields myDog and m_context point at the current instance, so static methods
 * and main-looper Handlers can reach its views. The Handlers turn Bundle messages into banner,
 * interstitial, camera, text-entry and store actions on the main thread. onCreate() builds the GL
 * surface, hidden banner and hidden text field, loads the sound effects and creates the billing
 * and games clients. onPause and onResume stop and restart the surface, the accelerometer and the
 * music.
 */
package jp.torletor.cat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import jp.torletor.billing.IabHelper;
import jp.torletor.billing.IabResult;
import stub.ads.AdBanner;
import stub.ads.Interstitial;
import stub.games.GamesClient;

/**
 * メインActivity
 * エンジンの読み込み、GL画面、サウンド、広告、カメラ、名前入力、課金を受け持つ。
 */
public class CatMain extends Activity {

	static {
		// The native library is loaded when the class is first initialised, before any native
		// method below can be called.
		System.loadLibrary("catengine");
	}

	/**
	 * Set in onCreate; static methods and Handlers use it to reach the instance's views and
	 * camera.
	 */
	public static CatMain myDog;
	public static Context m_context;

	// サウンド
	public static MediaPlayer m_MediaPlayer;
	/**
	 * -1 means no background track; onDestroy sets it back when it releases the player.
	 */
	public static int m_BgmPlayNo = -1;
	public static SoundPool m_soundPool;
	/**
	 * Indexed by effect number; onCreate fills m_soundIds only for the SE_RES entries, and every
	 * slot of m_streamIds starts at -1.
	 */
	public static int[] m_soundIds = new int[256];
	public static int[] m_streamIds = new int[256];
	static final int[] SE_RES = {
		R.raw.se_00, R.raw.se_01, R.raw.se_02, R.raw.se_03,
		R.raw.se_04, R.raw.se_05, R.raw.se_06, R.raw.se_07,
	};

	public static boolean m_LocaleFlag = false;		// true: 日本語

	// 広告 (無料版は広告あり)
	public static boolean m_Free = true;
	public static boolean adFlg = false;
	public static int AdInterstitialTimer = 0;
	public static boolean mIsInterstitial = false;
	public static boolean mIsInterstitialView = false;
	/**
	 * Read by showBanner() to place the banner; the defaults put it at the top right.
	 */
	public static boolean mAdPositionBottom = false;
	public static boolean mAdPositionRight = true;
	static final int INTERSTITIAL_FRAMES = 150;		// 30fpsで5秒

	public static boolean mPushBackKey = false;
	public static boolean m_isForceExit = false;

	// フレームレートの固定
	public static final long SYNC_WAIT = 33;
	/**
	 * A SYNC_WAIT of 33 ms per frame matches about 30 frames per second, the same rate that
	 * INTERSTITIAL_FRAMES assumes.
	 */
	public static long syncStart = 0;
	public static long syncEnd = 0;
	public static long syncWait = 0;

	// 課金
	public static IabHelper mHelper;
	// ゲームサービス
	public static GamesClient mGamesClient;

	/**
	 * Created on the main looper in createHandlers(), so messages sent from other threads are
	 * handled on the UI thread.
	 */
	public static Handler AdHandler;
	public static Handler cameraHandler;
	public static Handler editHandler;
	public static Handler MarketSelHandler;

	public boolean cameraadded = false;

	private FrameLayout m_layout;
	private GTSurfaceView m_surfaceView;
	private AdBanner m_adView;
	/**
	 * The ad network last loaded into the banner, compared with GTRenderer.refreshAdFlg to decide
	 * when to reload.
	 */
	private int m_adNetwork = 0;
	private Interstitial m_interstitial;
	private EditText m_editText;
	private SurfaceView m_cameraView;
	private Camera m_camera;
	private SensorManager m_sensorManager;
	private AccelerometerListener m_accelerometer;
	/**
	 * Records that onPause stopped playing music, so onResume restarts only music that was
	 * actually playing.
	 */
	private boolean m_bgmPaused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar must be removed before setContentView, which runs later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Set before the Handlers are created, since their code reaches the views through myDog.
		myDog = this;
		m_context = this;

		// ロケール
		m_LocaleFlag = Locale.JAPANESE.getLanguage().equals(getResources().getConfiguration().locale.getLanguage());
		// Only the language code is compared, so Japanese with any country counts, and
		// ResourceManager gets the same flag.
		ResourceManager.setLocaleFlag(m_LocaleFlag);

		// 効果音
		m_soundPool = new SoundPool(SE_RES.length, AudioManager.STREAM_MUSIC, 0);
		// The pool allows as many simultaneous streams as there are effects; each load returns a
		// sound id, stored at the same index as its resource.
		for (int i = 0; i < SE_RES.length; i++) {
			m_soundIds[i] = m_soundPool.load(this, SE_RES[i], 1);
		}
		// -1 marks slots with no playing stream.
		Arrays.fill(m_streamIds, -1);

		createHandlers();

		// GL画面と広告枠
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		m_layout = new FrameLayout(this);
		m_surfaceView = new GTSurfaceView(this, metrics.widthPixels, metrics.heightPixels);
		// The GL surface sits above media surfaces, so the camera preview added at index 0 shows
		// underneath it.
		m_surfaceView.setZOrderMediaOverlay(true);
		m_layout.addView(m_surfaceView);
		m_adView = new AdBanner(this);
		m_adView.setVisibility(View.GONE);
		m_layout.addView(m_adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		m_editText = new EditText(this);
		m_editText.setSingleLine();
		m_editText.setVisibility(View.GONE);
		m_layout.addView(m_editText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(m_layout);
		m_interstitial = new Interstitial(this);

		mHelper = new IabHelper(this);
		mGamesClient = new GamesClient(this);

		m_sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// The listener is registered only in onResume and removed in onPause.
		m_accelerometer = new AccelerometerListener();
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_surfaceView.onPause();
		m_sensorManager.unregisterListener(m_accelerometer);
		m_bgmPaused = m_MediaPlayer != null && m_MediaPlayer.isPlaying();
		if (m_bgmPaused) {
			m_MediaPlayer.pause();
		}
		// 次のonSurfaceChangedでテクスチャとモデルを作り直す
		GTRenderer.surfaceChanged = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_surfaceView.onResume();
		m_sensorManager.registerListener(m_accelerometer,
				m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		if (m_bgmPaused) {
			m_MediaPlayer.start();
			m_bgmPaused = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releasing the player and resetting m_BgmPlayNo to -1 leaves no track marked as loaded.
		if (m_MediaPlayer != null) {
			m_MediaPlayer.release();
			m_MediaPlayer = null;
			m_BgmPlayNo = -1;
		}
	}

	private void createHandlers() {
		AdHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				// One message may carry both keys; a value of 1 shows the ad and any other value
				// hides it.
				if (data.containsKey("number")) {
					myDog.showBanner(data.getInt("number") == 1);
				}
				if (data.containsKey("interstitial")) {
					myDog.showInterstitial(data.getInt("interstitial") == 1);
				}
			}
		};
		cameraHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// 0 opens the camera and any other value closes it.
				if (msg.getData().getInt("camera") == 0) {
					myDog.startCamera();
				} else {
					myDog.stopCamera();
				}
			}
		};
		editHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// 1 opens the field with the current name from GTRenderer.dogNameBuf; any other
				// value hides it without reading the text.
				if (msg.getData().getInt("edit") == 1) {
					myDog.m_editText.setText(GTRenderer.dogNameBuf);
					myDog.m_editText.setVisibility(View.VISIBLE);
					myDog.m_editText.requestFocus();
				} else {
					myDog.m_editText.setVisibility(View.GONE);
				}
			}
		};
		MarketSelHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				OpenUrl(R.string.market_sel_url);
			}
		};
	}

	/**
	 * バナー広告の表示/非表示 (位置はエンジンが選んだもの、更新時は GTRenderer.refreshAdFlg の広告)
	 */
	void showBanner(boolean show) {
		if (!show) {
			m_adView.setVisibility(View.GONE);
			return;
		}
		// The layout params from onCreate are reused and only the gravity changes; for example,
		// bottom true and right false give Gravity.BOTTOM | Gravity.LEFT.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) m_adView.getLayoutParams();
		params.gravity = (mAdPositionBottom ? Gravity.BOTTOM : Gravity.TOP) | (mAdPositionRight ? Gravity.RIGHT : Gravity.LEFT);
		m_adView.setLayoutParams(params);
		// The banner reloads only when it was hidden or the network chosen by
		// GTRenderer.refreshAdFlg has changed; showing an already visible banner of the same
		// network keeps its ad.
		if (m_adView.getVisibility() != View.VISIBLE || m_adNetwork != GTRenderer.refreshAdFlg) {
			m_adNetwork = GTRenderer.refreshAdFlg;
			m_adView.load(m_adNetwork);
		}
		m_adView.setVisibility(View.VISIBLE);
	}

	/**
	 * インタースティシャル広告の表示/終了 (表示中はタッチを受け付けない)
	 */
	void showInterstitial(boolean show) {
		mIsInterstitial = show;
		if (show) {
			mIsInterstitialView = true;
			// 150 frames is five seconds at 30 frames per second; closing sets the timer back to
			// 0.
			AdInterstitialTimer = INTERSTITIAL_FRAMES;
			m_interstitial.show();
		} else {
			AdInterstitialTimer = 0;
			m_interstitial.close();
		}
	}

	/**
	 * GL画面の後ろでカメラプレビューを開始する
	 */
	void startCamera() {
		// Camera.open() opens the first back-facing camera; its preview surface goes to index 0 so
		// it lies under the GL surface.
		m_camera = Camera.open();
		m_cameraView = new SurfaceView(this);
		m_layout.addView(m_cameraView, 0);
		try {
			m_camera.setPreviewDisplay(m_cameraView.getHolder());
		} catch (IOException e) {
			Log.d("testpas", "camera preview:" + e);
		}
		m_camera.startPreview();
	}

	void stopCamera() {
		// Does nothing when no camera is open.
		if (m_camera == null) {
			return;
		}
		m_camera.stopPreview();
		m_camera.release();
		// Clearing the field makes a repeated stopCamera return early.
		m_camera = null;
		m_layout.removeView(m_cameraView);
		m_cameraView = null;
	}

	/**
	 * エンジンの撮影要求: 開いているカメラで撮影し、アプリの写真フォルダに新しいファイルとして保存する
	 * 保存が終わると pictEnd を立て、次のフレームの CameraMain() がカメラを閉じる
	 */
	void takePicture() {
		// Only the JPEG callback is given; pictEnd is set even when saving fails, so the engine
		// still closes the camera.
		m_camera.takePicture(null, null, (data, camera) -> {
			File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			// createTempFile picks a name that does not exist yet in the pictures folder, so
			// earlier photos are never overwritten.
			try (FileOutputStream out = new FileOutputStream(File.createTempFile("cat_", ".jpg", dir))) {
				out.write(data);
			} catch (IOException e) {
				Log.d("testpas", "camera picture:" + e);
			}
			GTRenderer.pictEnd = true;
		});
	}

	/**
	 * カメラ中は横画面、それ以外は縦画面
	 */
	public static void SetOrientation(boolean camera) {
		myDog.setRequestedOrientation(camera ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	static void OpenUrl(final int urlId) {
		// Posting to the main looper lets callers on any thread open an address.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				myDog.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(myDog.getString(urlId))));
			}
		});
	}

	/**
	 * Each of these opens the address held in a string resource through OpenUrl().
	 */
	public static void MarketView() { OpenUrl(R.string.market_url); }
	public void MoreGamesView() { OpenUrl(R.string.more_games_url); }
	public static void GtAdView() { OpenUrl(R.string.gt_url); }
	public static void Gt2AdView() { OpenUrl(R.string.gt2_url); }
	public static void BassAdView() { OpenUrl(R.string.bass_url); }
	public static void Bass2AdView() { OpenUrl(R.string.bass2_url); }
	public static void FlyAdView() { OpenUrl(R.string.fly_url); }
	public static void MyDogAdView() { OpenUrl(R.string.mydog_url); }
	public static void MyStyleAdView() { OpenUrl(R.string.mystyle_url); }
	public static void MyDog2AdView() { OpenUrl(R.string.mydog2_url); }
	public static void GolfAdView() { OpenUrl(R.string.golf_url); }
	public static void BowlingAdView() { OpenUrl(R.string.bowling_url); }
	public static void DartsAdView() { OpenUrl(R.string.darts_url); }
	public static void BeachFlagAdView() { OpenUrl(R.string.beachflag_url); }
	public static void ArcheryAdView() { OpenUrl(R.string.archery_url); }
	public static void NinjaAdView() { OpenUrl(R.string.ninja_url); }

	/**
	 * モデル番号のrawリソースをエンジンに渡す (表に無い番号は何も渡さない)
	 */
	public void ReadModelAFD(int modelNo) {
		// -1 means the number has no model, so the engine is not called.
		int resId = ResourceManager.getModelResource(modelNo);
		if (resId == -1) {
			return;
		}
		try {
			InputStream is = getResources().openRawResource(resId);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			// The whole resource is read into memory first, so the engine gets one complete byte
			// array.
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			is.close();
			ndkModelLoader(modelNo, out.toByteArray());
		} catch (IOException e) {
			// On a read failure the engine is not called for this model.
			Log.d("testpas", "ReadModelAFD!!num:" + modelNo + " " + e);
		}
	}

	/**
	 * テクスチャ番号のdrawableをピクセルにしてエンジンに渡す
	 */
	public void load2dResource(int texId) {
		int resId = ResourceManager.getTextureResourceId(texId);
		if (resId == -1) {
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false keeps the image at its stored pixel size instead of scaling it to the
		// screen density.
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// getPixels fills row by row with stride w, so pixel (x, y) is the ARGB int at index y * w
		// + x; a 64 by 32 texture gives 2048 ints.
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		ndkTex2DLoader(texId, w, h, pixels);
		// The bitmap is recycled only after the engine call has received the pixel array.
		bitmap.recycle();
	}

	/**
	 * 名前入力の終了: 入力した名前を GTRenderer.dogNameBuf に渡して入力欄を閉じる
	 */
	public void doneInput() {
		// The text is read on the UI thread, so dogNameBuf changes some time after this call
		// returns, not immediately.
		runOnUiThread(new Runnable() {
			public void run() {
				GTRenderer.dogNameBuf = m_editText.getText().toString();
				m_editText.setVisibility(View.GONE);
			}
		});
	}

	public void SetPushBackKey(boolean flag) {
		mPushBackKey = flag;
	}

	/**
	 * 課金の開始。支払い済みの購入はエンジンにアイテムを渡す
	 */
	public static void StartPurchase(final String sku) {
		myDog.runOnUiThread(new Runnable() {
			public void run() {
				mHelper.launchPurchaseFlow(sku, new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result, String sku) {
						Log.d("testpas", "purchase " + sku + ":" + result.getMessage());
						if (result.isSuccess()) {
							// The engine receives the position of the SKU in GTRenderer.requestId;
							// an SKU not in that list gives -1.
							ndkPurchasedItem(Arrays.asList(GTRenderer.requestId).indexOf(sku));
						}
					}
				});
			}
		});
	}

	public Context getApplicationContextMyDog() {
		return getApplicationContext();
	}

	// JNI
	public static native void ndkTex2DLoader(int id, int w, int h, int[] pixels);
	/**
	 * Implemented in catengine; ReadModelAFD passes the model number and the whole raw file.
	 */
	public static native void ndkModelLoader(int modelNo, byte[] data);
	public static native void ndkPushNoticeSet(int coin);
	public static native boolean ndkPurchasedUpdate();
	/**
	 * Receives the index of the bought SKU in GTRenderer.requestId.
	 */
	public static native void ndkPurchasedItem(int itemID);
	public static native void ndkMotionSet(int motion);
}
