/*
 * Drawer toggle for the device-info screen that ties the action bar drawer icon to the drawer
 * layout. Whenever the drawer finishes opening or closing, it asks the activity to rebuild its
 * options menu, so the menu items can change with the drawer state.
 */
package unnamed;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.lorvalia.gtpin.GTDevInfoActivity;
import com.lorvalia.gtpin.R;

public final class DrawerToggleListener extends ActionBarDrawerToggle {
    final GTDevInfoActivity activity;

    public DrawerToggleListener(GTDevInfoActivity activity, Activity hostActivity, DrawerLayout drawerLayout) {
        // Arguments are the drawer icon and the open and close description resources.
        super(hostActivity, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
        this.activity = activity;
    }

    public final void onDrawerClosed(View view) {
        activity.invalidateOptionsMenu();
    }

    public final void onDrawerOpened(View view) {
        activity.invalidateOptionsMenu();
    }
}
