// Stand-in for the ad SDK's listener, which no registry serves: the callbacks MainActivity
// overrides (loaded a(), opened b(), closed c(), left the app d()); the stand-in calls none.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }
}
