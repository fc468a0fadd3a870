/*
 * Measures frame rate as a moving average of the last five frame intervals, and converts between
 * seconds and frames at a chosen target rate. A single shared instance is created by the first
 * GetInstance call. CalcFps must be called once per frame to refresh the measured values.
 * SetTargetFps must be called before the target getters and conversion methods give non-zero
 * results.
 */
package fps;

import android.os.SystemClock;

import java.util.LinkedList;

/**
 * FPS計測
 * 
 *
 */
public class Fps
{
    /*-----------------------------------------------
      値
    -----------------------------------------------*/

    /** 目標FPS値 60fps */
    public static final float BASE_FPS = 60.0f;
    /** 目標FPS値の1フレームあたりの経過時間 */
    public static final float BASE_SPF = (1.0f / BASE_FPS);
    /** 平均を取るサンプル数 */
    private static final short SAMPLE_NUM = 5;

    /*-----------------------------------------------
      変数
    -----------------------------------------------*/
    
    private long m_prevTime = 0;
    private long m_elapsedTime = 0;
    private float m_fps = 0.0f;
    private float m_spf;
    private long m_sumTime = 0;
    private LinkedList<Long> m_elapsedTimeList = new LinkedList<Long>();
    private float m_targetFps;
    private float m_targetSpf;  // 1フレーム当たりの秒数
    private float m_rate;       // 60fpsで計算したときのレート

    /*-----------------------------------------------
      実体
    -----------------------------------------------*/

    private static Fps m_instance = null;

    public static Fps GetInstance()
    {
        if (null == m_instance)
            m_instance = new Fps();
        return m_instance;
    }

    /** コンストラクタ隠蔽 */
    private Fps()
    {
        // Seeds the window with five zero intervals, so CalcFps can always drop one entry for each
        // one it adds and the list stays at five.
        for (int i = 0; i < SAMPLE_NUM; ++i)
            m_elapsedTimeList.add(0L);
    }

    /*-----------------------------------------------
      外部アクセス関数
    -----------------------------------------------*/

    /** FPS算出 */
    public void CalcFps()
    {
        long currentTime = SystemClock.uptimeMillis();
        // On the first call m_prevTime is still 0, so this interval equals the whole uptime in
        // milliseconds.
        m_elapsedTime = currentTime - m_prevTime;
        m_prevTime = currentTime;

        m_sumTime += m_elapsedTime;             // 現在の合計計算
        m_elapsedTimeList.add(m_elapsedTime);   // 現在の経過時間を追加
        // Running sum: the newest interval is added and the oldest polled entry is subtracted, so
        // the sum always covers the last five intervals.
        m_sumTime -= m_elapsedTimeList.poll();  // 先頭の経過時間を取り出しつつ合計から引く

        // Integer millisecond average. For example, intervals 16, 17, 16, 17 and 17 sum to 83, the
        // average is 16, and the rate is 1000/16 = 62.5 fps.
        long average = (m_sumTime / SAMPLE_NUM);
        if (0 != average) {
        	m_fps = (1000.0f) / average;
        } else {
        	m_fps = 0.0f;
        }
        m_spf = 1.0f / m_fps;
    }

    /** @return 変数m_fps */
    public float GetFps() { return m_fps; }
    /** @return 変数m_spf */
    public float GetSpf() { return m_spf; }
    /** @return 変数m_elapsedTime */
    public long GetElapsedTime() { return m_elapsedTime; }
    public float GetTargetFps() { return m_targetFps; }
    public float GetTargetSpf() { return m_targetSpf; }
    public float GetRate() { return m_rate; }

    /** 秒数からフレーム数を算出 */
    public float GetFrameFromSec(float tsec)
    {
        return (tsec * m_targetFps);
    }

    public float GetSecFromFrame(float frame)
    {
        return (frame / m_targetFps);
    }

    public void SetTargetFps(float fps)
    {
        m_targetFps = fps;
        // For example, a target of 30 fps gives an spf of about 0.0333 and a rate of 60/30 = 2.0.
        m_targetSpf = 1.0f / m_targetFps;
        m_rate = BASE_FPS / m_targetFps;
    }

    /**
     * 秒数からフレーム数を返す
     * @param int _fps: フレームレート
     * @param float _sec: 秒数
     * @return フレーム数を返す
    */
    public static float GetFrameFromSec(int _fps, float _sec){ return (_fps * _sec); }

    /**
     * フレーム数から秒数を返す
     * @param int _fps: フレームレート
     * @param float _frame:フレーム
     * @return _frameから秒数を返す
    */
    public static float GetSecFromFrame(int _fps, float _frame){ return (_frame / _fps); }


}
