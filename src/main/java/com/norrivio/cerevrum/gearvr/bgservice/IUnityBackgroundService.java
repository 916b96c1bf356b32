/*
 * Lets an executible start the service's worker loop or stop the service.
 */
package com.norrivio.cerevrum.gearvr.bgservice;

public interface IUnityBackgroundService
{
	public boolean serviceRunLoop();
	public boolean serviceStop();	
}
