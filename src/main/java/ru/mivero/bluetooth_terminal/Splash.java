/*
 * Shows the splash layout, then finishes itself 2000 ms later through a Runnable posted on a
 * Handler of the creating thread, so finish() runs on the main thread. Nothing cancels that post
 * if the screen is left earlier.
 */
package ru.mivero.bluetooth_terminal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

//슬라쉬 화면: 잠시 보여주고 스스로 닫힌다
public class Splash extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }
}
