/*
 * Runnable with an empty constructor and run; holds a static SplashActivity field.
 */
package jp.torletor.cat;

public class SplashHandler implements Runnable {
	public static SplashActivity mSplash;
    public SplashHandler(){
 
 
    }
 
    public void run() {
    }
}
