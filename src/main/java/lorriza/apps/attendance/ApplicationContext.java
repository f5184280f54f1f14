/*
 * Installs MultiDex as soon as the base context attaches, before other application code loads
 * classes.
 */
package lorriza.apps.attendance;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class ApplicationContext extends Application
{

	@Override
    protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

}
