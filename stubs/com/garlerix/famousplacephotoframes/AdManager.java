// Stand-in for the ad service: it shows no ads, and its interstitial is never ready.
package com.garlerix.famousplacephotoframes;

import android.app.Activity;
import android.view.View;

public class AdManager {
	public AdManager(Activity activity, View adContainer) {
	}

	public void initAds() {
	}

	public boolean isInterstitialReady() {
		return false;
	}

	public void showInterstitial(boolean force) {
	}

	public void refreshMobfoxBanner() {
	}

	public void start() {
	}

	public void stop() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
