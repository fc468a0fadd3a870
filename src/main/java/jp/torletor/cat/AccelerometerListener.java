/*
 * Receives accelerometer readings, then swaps and negates axes to match the current display
 * rotation. Each axis is shifted by -0.5, and the result is kept for the getters and passed to
 * native code.
 */
package jp.torletor.cat;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * 加速度センサーのリスナー
 * @brief 加速度センサーのリスナー
 */
public class AccelerometerListener implements SensorEventListener {

	private float	m_x				= 0.0f;					//!< X方向
	private float	m_y				= 0.0f;					//!< Y方向
	private float	m_z				= 0.0f;					//!< Z方向
	private int 	m_accelerometerAccuracy;				//!< 加速度センサ精度
	
	public float getAccelX() { return m_x; }				//!< X軸加速度取得
	public float getAccelY() { return m_y; }				//!< Y軸加速度取得
	public float getAccelZ() { return m_z; }				//!< Z軸加速度取得
	
	@Override
	/**
	 * @brief センサー精度変更通知
	 * @param sensor センサー
	 * @param accuracy	センサー精度
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if ( sensor.getType() == Sensor.TYPE_ACCELEROMETER )
		{
			m_accelerometerAccuracy = accuracy;
		}	
	}

	@Override
	/**
	 * @brief センサーの変化通知
	 * @param event センサーイベント
	 */
	public void onSensorChanged(SensorEvent event) {
		if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
		{
			// 画面の回転に合わせて軸を入れ替える
			
			int rotation = CatMain.myDog.getWindowManager().getDefaultDisplay().getRotation();
			// Rotations 0 to 3 are the display's quarter turns. Each case maps device axes onto
			// screen axes, while z is only shifted.
			switch (rotation) {
			case 0:
				m_x = event.values[1] - 0.5f;
				m_y = -event.values[0] - 0.5f;
				m_z = event.values[2] - 0.5f;
				break;
			case 1:
				// For example, readings of 1.0, 2.0 and 9.8 at rotation 1 give x 0.5, y 1.5 and z
				// 9.3.
				m_x = event.values[0] - 0.5f;
				m_y = event.values[1] - 0.5f;
				m_z = event.values[2] - 0.5f;
				break;
			case 2:
				m_x = -event.values[1] - 0.5f;
				m_y = event.values[0] - 0.5f;
				m_z = event.values[2] - 0.5f;
				break;
			case 3:
				m_x = -event.values[0] - 0.5f;
				m_y = -event.values[1] - 0.5f;
				m_z = event.values[2] - 0.5f;
				break;
			default:
				m_x = event.values[0] - 0.5f;
				m_y = event.values[1] - 0.5f;
				m_z = event.values[2] - 0.5f;
				break;
			}

			// Sent on every accelerometer event after the fields are updated, so the getters and
			// the native side see the same values.
			ndkUpdateAccelerationEvent( m_x, m_y, m_z );
		}
	}
	
	/**
	 * @brief センサーアップデート
	 * @param x センサーx
	 * @param y センサーy
	 * @param z センサーz
	 */
	public native void ndkUpdateAccelerationEvent( float x, float y, float z );

}
