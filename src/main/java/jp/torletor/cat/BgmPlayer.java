package jp.torletor.cat;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * BGMプレイヤー
 * 
 */
class BgmPlayer {

	static final float volume = 0.3f; // BGMボリューム
	
	/*
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public BgmPlayer(Context context) {

	}

	/*
	 * BGMの切り替えとポーズを行います。
	 */
	public void main() {
		// Both native queries run on every call. A value of -1 means no request.
		int playbgm = ndkBgmEvent();	// BGM切り替え値
		int bgm_pause = ndkBgmPauseEvent(); // ポーズ値
		
		// 1. BGM切り替えチェック
		if ( playbgm != -1 ) 
		{
			// 1.a. 同じBGMが来た場合
			if ( CatMain.m_BgmPlayNo == playbgm  ) 
			{
				// For the same track, a playing player only has its volume reapplied. A player
				// that is not playing is left unchanged.
				if ( CatMain.m_MediaPlayer!=null  ) 
				{
					// 再生中の場合は音量を設定して再生
					if ( CatMain.m_MediaPlayer.isPlaying() ) 
					{
						CatMain.m_MediaPlayer.setVolume(volume, volume);
						CatMain.m_MediaPlayer.start();
					}
				}
				else
				{
					// プレイヤーが無い場合は生成して再生
					CatMain.m_MediaPlayer = MediaPlayer.create(
							CatMain.m_context, playbgm == 1 ? R.raw.bgm_03_a : R.raw.bgm_01_a);
					CatMain.m_MediaPlayer.setLooping(true);
					CatMain.m_MediaPlayer.setVolume(volume, volume);
					CatMain.m_MediaPlayer.start();
				}
			}
			else
			{
				// The old player is released and the field cleared before the next one is created,
				// so only one player is held at a time.
				if ( CatMain.m_MediaPlayer!=null  ) 
				{
					// 1.b. メディアプレイヤーを解放する
					CatMain.m_MediaPlayer.stop();
					CatMain.m_MediaPlayer.setOnCompletionListener(null);
					CatMain.m_MediaPlayer.release();
					CatMain.m_MediaPlayer = null;
				}

				// 2. 次のBGMを決定する
				switch( playbgm )
				{
				// Value 1 selects bgm_03_a. Any other value except -1 selects bgm_01_a.
				case 1:
					CatMain.m_MediaPlayer = MediaPlayer.create(CatMain.m_context, R.raw.bgm_03_a);
					break;
				default:
					CatMain.m_MediaPlayer = MediaPlayer.create(CatMain.m_context, R.raw.bgm_01_a);
					break;
				}

				CatMain.m_MediaPlayer.setVolume(volume, volume);
				CatMain.m_MediaPlayer.setLooping(true);
				CatMain.m_MediaPlayer.start();
				CatMain.m_BgmPlayNo = playbgm;
			}
		}
		
		// ポーズ要求があれば再生中のBGMを一時停止する
		if ( bgm_pause != -1 ) 
		{	
			// The pause check runs after switching, so a track started in this same call is paused
			// at once. With no player yet there is nothing to pause.
			if ( CatMain.m_MediaPlayer != null && CatMain.m_MediaPlayer.isPlaying() ) 
			{
				CatMain.m_MediaPlayer.pause();
			}
		}
	}

	/**
	 * BGM切り替え値を取得する
	 * @return -1以外でBGMを切り替える
	 */
    public native int ndkBgmEvent();
    
    /**
     * ポーズ値を取得する
     * @return -1以外でBGMをポーズする
     */
    public native int ndkBgmPauseEvent();	

	/**
	 * BGMの再生
	 */
	public void Play() {
		// Play and Pause act on the shared player held in CatMain.
		CatMain.m_MediaPlayer.start();
	}

	/**
	 * BGMのポーズ
	 */
	public void Pause() {
		CatMain.m_MediaPlayer.pause();
	}
}
