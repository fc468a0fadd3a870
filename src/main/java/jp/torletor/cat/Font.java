package jp.torletor.cat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

public class Font {
	static final int NUM_FONT_NUM = 19;		//!< フォント数字の配列数
	static final int NUM_FONT_WIDTH = 18;	//!< 数字1文字あたりの幅
	private static Bitmap m_bitmap;					//!< フォントbitmap
	static final Paint   paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static Paint.FontMetrics font = paint.getFontMetrics();

	/**
	 * @brief コンストラクタ
	 */
	Font()
	{
	}
	
	/**
	 * bitmap取得
	 * @param shadow		影指定
	 * @param text			描画する文字列
	 * @param width			ビットマップ幅
	 * @param line			ラインの数
	 * @return	生成したビットマップ
	 */
	public static Bitmap getBitmap(int shadow, String text,int width,int line) 
	{
		String temp;
		Log.d("testpas", "getBitmap Start");

		// ロケールフラグが無い場合は幅を調整する
		if ( CatMain.m_LocaleFlag == false ) 
		{
			// The 4 px cut happens before rounding up to a power of two. It changes the texture
			// size only near a boundary: 130 becomes 126 and rounds to 128 instead of 256.
			width -= 4;
		}
		
		// 高さも出す
		int	height	= (int)getHeight()*line;
	
		// OpenGLのテクスチャサイズ(2の累乗)に合わせる
		width	= getOpenGLTextureSize(width);
		// The height is the truncated line height times line, rounded up. For example, a line
		// height of 20.5 with 3 lines gives 20 * 3 = 60, which rounds to 64.
		height	= getOpenGLTextureSize(height);

		// ビットマップ生成
		Bitmap bitmap = Bitmap.createBitmap(
				width,
				height,
				Bitmap.Config.ARGB_4444);
		// キャンバス生成
		Canvas	canvas = new Canvas(bitmap);

		// 設定
		paint.setAntiAlias(true);
		// The paint is static and shared, so this typeface stays in effect for later getWidth
		// calls until another method changes it.
		paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));

		// 開始位置設定
		int size = 0;
		int x = 0;
		// The first baseline sits at |ascent| + 6 px, and each following line advances by the same
		// step. The metrics are those from the last setSize.
		int y = (int)Math.abs(font.ascent)+6;

		// The loop ends only when no newline remains. A trailing newline therefore leads to
		// drawing an empty final line.
		for(;;) {
			// 残りのテキスト
			temp = text.substring(x);
			// 次の改行位置
			size = temp.indexOf("\n");
			
			// 改行なし
			if ( size == -1 ) 
			{
				canvas.drawText(temp, 0, y, paint);
				break;
			}
			// 改行
			else if ( size == 0 )
			{			
				// 改行
				y += (int)(Math.abs(font.ascent)+6.0f); 
				// For an empty line, step past the newline and move the baseline down without
				// drawing.
				x +=1;
				continue;
			}

			// 改行あり
			// 取り出したテキスト
			temp = text.substring(x,x+size);

			// 表示
			canvas.drawText(temp, 0, y, paint);

			// 改行
			y += (int)(Math.abs(font.ascent)+6.0f); 
			
			// 開始位置を次に移動する
			x = x + size +1;
		}

		Log.d("testpas", "getBitmap_end");

		// The latest bitmap is also kept in the static field.
		m_bitmap = bitmap;
		return m_bitmap;
	}
	
	/**
	 * 数値用の文字セット
	 * @param width ビットマップ幅
	 * @return 最終ビットマップ
	 */
	public static Bitmap getNumFontBitmap(int width){
        Log.d( "testpas", "getNumFontBitmap Start");

        // フォントの高さの設定
        int	height	= (int)getHeight();
        
		// 2の累乗に合わせる
		height	= getOpenGLTextureSize(height);
		width	= getOpenGLTextureSize(width);

        // The array index is the glyph's slot in the strip: slot i is drawn at x = 18 * i. All 19
        // slots need 342 px, so a narrower width clips the last glyphs.
        String[] font_num_temp = new String[NUM_FONT_NUM];

        // 数値配列
        font_num_temp[0]	= "0";
        font_num_temp[1]	= "1";
        font_num_temp[2]	= "2";
        font_num_temp[3]	= "3";
        font_num_temp[4]	= "4";
        font_num_temp[5]	= "5";
        font_num_temp[6]	= "6";
        font_num_temp[7]	= "7";
        font_num_temp[8]	= "8";
        font_num_temp[9]	= "9";
        font_num_temp[10]	= "/";
        font_num_temp[11]	= "+";
        font_num_temp[12]	= "-";
        font_num_temp[13]	= "(";
        font_num_temp[14]	= ")";
        font_num_temp[15]	= "%";
        font_num_temp[16]	= "C";	// コイン
        font_num_temp[17]	= "T";	// タイマー用t
        font_num_temp[18]	= "M";	// タイマー用M

		// ビットマップ生成
		Bitmap bitmap = Bitmap.createBitmap(
					width,
					height,
					Bitmap.Config.ARGB_4444);
		// キャンバス生成
		Canvas	canvas = new Canvas(bitmap);
		
		// 設定
        paint.setAntiAlias(true);
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD_ITALIC));

		// 表示幅
		int x = NUM_FONT_WIDTH ;
		int y = 0;
		
		// 数値の生成

		for ( int i = 0 ; i < NUM_FONT_NUM ; i++ ) {
			// y is always 0 here. The baseline at |ascent| puts the top of each glyph at the top
			// of the bitmap.
			canvas.drawText(font_num_temp[i],x*i+y,Math.abs(font.ascent),paint);
		}

		Log.d( "testpas", "getNumFontBitmap End");
		
		return bitmap;
	}

	/**
	 * @brief フォントの色の変更
	 * @param color int型の色値
	 */
	public static void setColor(int color)
	{
		paint.setColor(color);
	}

	/**
	 * @brief 文字サイズの変更
	 * @param size サイズ
	 */
	public static void setSize(int size)
	{
		// The metrics are re-read after a size change, so getHeight and the line baselines follow
		// the new size.
		font = null;
		paint.setTextSize(size);
		font  = paint.getFontMetrics();
	}

	/**
	 * @brief 幅を取得する。
	 * @param s 文字列
	 */
	public static float getWidth(String s)
	{
		return paint.measureText(s);

	}

	/**
	 * @brief 高さを取得する
	 * @retun 高さ
	 */
	public static float getHeight()
	{
		// Height is |top| + |bottom| + 0.5. For example, top -20 and bottom 5 give 25.5.
		return Math.abs(font.top) + Math.abs(font.bottom) + 0.5f;
	}
	
	/**
	 * 2の累乗の大きさを返す OPENGLは2の累乗しかビットマップはつかえない
	 * @param original_size 元のサイズ
	 * @return　2の累乗の値
	 */
	private static int getOpenGLTextureSize( int original_size )
	{
		boolean _sw = true;		// スウィッチ
		// Starts at 8 and doubles until the size fits. 100 gives 128, 64 stays 64, and anything up
		// to 8 gives 8.
		int _size = 8;			// 最小値

		while ( _sw )
		{
			// 収まった場合は終了
			if ( original_size <= _size ) 
			{
				_sw = false;
				break;
			}
			// 2の累乗計算
			else 
			{
				_size = _size * 2;	// 2の累乗計算
			}
		}

		return _size;
	}
}
