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
        // There is no action filter, so down, move and up events each flip the mode, and one tap
        // can toggle it more than once.
        boolean tmp = GetHMDState();
        useHMD(!tmp);

        // Returns the state before the flip, not whether the event was handled.
        return tmp;
    }
}
