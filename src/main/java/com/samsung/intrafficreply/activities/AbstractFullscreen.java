/*
 * Base activity whose onCreate only calls through to the platform Activity, adding nothing of its
 * own.
 */
package com.samsung.intrafficreply.activities;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbstractFullscreen extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
