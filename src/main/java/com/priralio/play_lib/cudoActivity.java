package com.priralio.play_lib;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import co.kr.fensatra.player.UnityPlayerActivity;

import cudo.player;

public class cudoActivity extends UnityPlayerActivity {
    player mCudoPlayer;

    public static int stateNum;
    public static String stateMsg;
    public static Handler eventProc;
    public static cudoActivity Instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("UnityCudoSurfaceLib", "cudoActivity onCreate");
        Log.d("UnityCudoSurfaceLib", "onCreate cudoActivity");
    }

    // 터치할 때마다 HMD 모드를 토글
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        Log.d("FuckingLG", "HMD?");
        // Only the up event flips the mode, so one tap (down, any moves, up) toggles it once.
        boolean tmp = GetHMDState();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            useHMD(!tmp);
        }

        // Returns the state before the flip, not whether the event was handled.
        return tmp;
    }
}
