package com.evrolor;

import android.app.Activity;

/**
 * Stand-in for the game's engine activity: the launcher activity, which a notification opens.
 */
public class MainActivity extends Activity {
}
