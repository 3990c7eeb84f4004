package com.sydabex.vision.lobby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sydabex.vision.R;
import com.sydabex.vision.activities.FragmentActivityBase;
import com.sydabex.vision.controllers.VisionConnectionController;
import com.sydabex.vision.main.MainActivity;

/**
 * The waiting room between the login and the conference screen. The presenter sends the WebRTC
 * offer on its own after a short wait, or at once with "enter now"; cancel stops that wait, and
 * the ECO box enters with low resolution and frame rate. Once the call is up, the conference
 * screen takes over. Back leaves the conference.
 *
 * Extras: "BgImage", the drawable shown behind (the login's carousel page); "clickedOnLink", true
 * when a conference link opened the app straight into the lobby, with no login screen beneath it.
 */
public class LobbyActivity extends FragmentActivityBase implements LobbyContract.View {

    private LobbyContract.Presenter mPresenter;
    private boolean mClickedOnLink;
    private View mConnectionAnimation;
    private TextView mStatus;
    private CheckBox mEcoMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vision_lobby_activity);
        mConnectionAnimation = findViewById(R.id.vision_lobby_connection_animation);
        mStatus = (TextView) findViewById(R.id.vision_lobby_status);
        mEcoMode = (CheckBox) findViewById(R.id.vision_lobby_eco_mode);

        mClickedOnLink = getIntent().getBooleanExtra("clickedOnLink", false);
        int background = getIntent().getIntExtra("BgImage", 0);
        if (background != 0) {
            findViewById(R.id.vision_lobby_background).setBackgroundResource(background);
        }

        new LobbyPresenter(this);
        mEcoMode.setOnCheckedChangeListener((button, checked) -> mPresenter.setEnteringInEcoMode(checked));
        findViewById(R.id.vision_lobby_enter).setOnClickListener(v -> mPresenter.sendSdpIfReady(true));
        findViewById(R.id.vision_lobby_cancel).setOnClickListener(v -> mPresenter.cancelConnectionAttempt(false));
        mPresenter.start();
    }

    @Override
    protected void onDestroy() {
        mPresenter.unregisterToEventBus();
        super.onDestroy();
    }

    /**
     * Leaves the conference. Without a login screen beneath, the app's launcher screen opens.
     */
    @Override
    public void onBackPressed() {
        mPresenter.cancelConnectionAttempt(true);
        VisionConnectionController.getInstance().disconnect(false);
        if (mClickedOnLink) {
            Intent launcher = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launcher != null) startActivity(launcher);
        }
        finish();
    }

    // LobbyContract.View: the presenter may call these from other threads

    @Override
    public void setPresenter(LobbyContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void startConnectionAnimation() {
        runOnUiThread(() -> {
            mStatus.setText(R.string.vision_lobby_connecting);
            mConnectionAnimation.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse));
        });
    }

    @Override
    public void stopConnectionAnimation() {
        runOnUiThread(() -> {
            mStatus.setText(R.string.vision_lobby_waiting);
            mConnectionAnimation.clearAnimation();
        });
    }

    @Override
    public void forceEcoMode() {
        runOnUiThread(() -> mEcoMode.setChecked(true));
    }

    @Override
    public void connectionError() {
        runOnUiThread(() -> {
            mConnectionAnimation.clearAnimation();
            mStatus.setText(R.string.common_network_issue);
        });
    }

    @Override
    public void goToMainActivity() {
        runOnUiThread(() -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }
}
