/*
 * Shows a full-screen splash image, then after 100 handler ticks launches CatMain and finishes.
 * Before launching, it installs game data through StorageManager when a private marker file does
 * not hold the current data version, and then rewrites that marker. onCreate reads the marker into
 * isData and isNewData, and the posted splashHandler reruns itself until its counter reaches 100.
 * The static isAct flag makes a later resume or restart of this activity finish it at once.
 */
package jp.torletor.cat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SplashActivity extends Activity {
	ImageView img=null;
	/**
	 * Counts splashHandler runs. Each run posts the next one 1 ms later, so the handoff happens
	 * after at least 100 runs.
	 */
	int createTime = 0;
	
	public static boolean isEndActivity = false;
	private static final String DATA_DIR_NAME = "data";
	private static final String IS_DATA_INSTALL = "isdata.bin";
	private static final int ASSET_DATA_VERSION = 6;
	public static boolean isAct = false;
	
	private StorageManager storageManager;
	private boolean isData = false;
	private boolean isNewData = false;

	Handler handler = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Activityのtitle を非表示にする  
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
			                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		LinearLayout main = new LinearLayout(this);  
	     
	    main.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));  
	    
	    //データインストール m//
	    byte[] installMarker = new byte[4];
		// Only the first marker byte matters. If it equals ASSET_DATA_VERSION, isData is set and
		// the install is skipped. Any other value of 1 or more sets isNewData, so the old data is
		// deleted before reinstalling. A value of 0, a negative byte or a missing file leaves both
		// flags false, which gives a plain install.
		try {
			InputStream is = openFileInput(IS_DATA_INSTALL);
			while( -1 != is.read(installMarker) ){};
			if(installMarker[0] == ASSET_DATA_VERSION){
				isData = true;
			}else if(installMarker[0] >= 1 && installMarker[0] != ASSET_DATA_VERSION){
				isNewData = true;
			}
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			isData = false;
		} catch (IOException e) {
			e.printStackTrace();
			isData = false;
		}
		//マネージャー作成
		String pathInput = "/data/data/" + getPackageName();
		storageManager = new StorageManager(this, DATA_DIR_NAME);
		storageManager.setFileOutputPath(pathInput);
	    //データインストール m//
		
		DisplayMetrics outMetrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		
		img=new ImageView(this);
		
		img.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));  
		img.setImageResource(R.drawable.default_);
		img.setScaleType(ScaleType.CENTER_CROP);
		setContentView(img, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		
		handler = new Handler();
		createTime = 0;
		handler.postDelayed(new splashHandler(), 1);
	}
	
	@Override
	public void onRestart() {
	    super.onRestart();
	    // isAct is static and is set just before CatMain starts, so a splash instance brought back
	    // to the front closes itself instead of running the countdown again.
	    if(isAct){
	    	finish();
	    }
	}
	@Override
	public void onResume() {
	    super.onResume();
	    if(isAct){
	    	finish();
	    }
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
	
	
	class splashHandler implements Runnable {
		public void run() {
			img.setScaleType(ScaleType.CENTER_CROP);
			createTime++;
			if(createTime >= 100){
				if(!isData){
					//データインストール m//
					try {
						if(isNewData){
							//ディレクトリ削除
							storageManager.deleteData();
						}							
						//ディレクトリ生成
						storageManager.initData();
						// isData is set before the marker is written. If writing fails, the error
						// is only printed, so the next launch finds no current marker and installs
						// again.
						isData = true;
						byte[] installMarker = new byte[4];
						installMarker[0] = ASSET_DATA_VERSION;
						try {
							// 識別データ作成
							OutputStream os = openFileOutput(IS_DATA_INSTALL,
									MODE_PRIVATE);
							os.write(installMarker);
							os.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}	
					} catch (Throwable e) {
						// A failure in deleteData or initData is printed and the handoff below
						// still proceeds, but the marker is not written in that case.
						e.printStackTrace();					
					}
				}
				isAct = true;
				Intent ma = new Intent(getApplication(),CatMain.class); 	
			    startActivity(ma);
			    isEndActivity=true;
			    createTime=0;
			    finish();
			}else{
				// Posts a fresh runnable instead of looping in place, which leaves the main thread
				// free to draw the splash image between ticks.
				handler.postDelayed(new splashHandler(), 1);
			}
		}
	}

}
