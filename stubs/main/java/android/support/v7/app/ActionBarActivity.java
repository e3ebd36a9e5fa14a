/*
 * Stand-in for appcompat-v7's ActionBarActivity, which no registry serves here. It is a plain
 * FragmentActivity from support-v4: the action bar is the platform's own, from the theme.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
}
