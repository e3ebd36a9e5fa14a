/*
 * Runnable that asks the device-info activity to start its pattern screen, passing a new bundle
 * that holds only the int 3 under the key UI.
 */
package unnamed;

import android.os.Bundle;

import com.lorvalia.gtpin.GTDevInfoActivity;

public final class ShowDevInfoUiTask implements Runnable {
    final GTDevInfoActivity activity;

    public ShowDevInfoUiTask(GTDevInfoActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        Bundle bundle = new Bundle();
        bundle.putInt("UI", 3);
        GTDevInfoActivity.startPatternUi(activity, bundle);
    }
}
