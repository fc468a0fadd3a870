/*
 * Drains sound commands from native code and plays or stops SoundPool streams held in CatMain's
 * shared static arrays, returning once the native side reports -1.
 */
package jp.torletor.cat;

import android.content.Context;

public class SoundPlayer {
	
	public native int ndkSoundEvent();
	
	static final float speed = 1.0f;
	
	public SoundPlayer(Context act){
	}
	
	public void main(){
		boolean flag = true;
		while(flag){
			int event = ndkSoundEvent();
			if(event != -1){
				boolean loop = (event & 0x02) != 0;
				boolean stop = (event & 0x04) != 0;
				// Bit 0 plays, bit 1 loops, bit 2 stops, and bits 8 to 15 give the sound slot. For
				// example, 0x0303 starts slot 3 looping.
				int num = (event >> 8) & 0xff;
				
				if((event & 0x01) != 0){
					if(loop){
						// A SoundPool loop count of -1 repeats until the stop bit stops the stream.
						CatMain.m_streamIds[num] = CatMain.m_soundPool.play(CatMain.m_soundIds[num], 1.0f, 1.0f, 1, -1, speed);
					}
					else{
						CatMain.m_streamIds[num] = CatMain.m_soundPool.play(CatMain.m_soundIds[num], 1.0f, 1.0f, 1, 0, speed);
					}
				}
				
				// Play is handled before stop, so an event with both bits set stops the stream it
				// has just started.
				if(stop && CatMain.m_streamIds[num] != -1){
					CatMain.m_soundPool.stop(CatMain.m_streamIds[num]);
					CatMain.m_streamIds[num] = -1;
				}
			}
			else{
				flag = false;
			}
		}
	}
}
