/*
 * Activity that finishes during onCreate, so launching it shows nothing.
 */
package com.veltatia.android;

import android.app.Activity;
import android.os.Bundle;

public class MockHome extends Activity
{
   
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finish();
    }
}
