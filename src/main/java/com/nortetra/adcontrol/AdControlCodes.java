/*
 * Provides a single fixed port number through a static getter.
 */
package com.nortetra.adcontrol;

public class AdControlCodes
{
	public static int getAdControlPort()
	{
		return 10001;
	}
}
