/*
 * Callbacks a UnityBgService drives: one step per loop call, plus connect, disconnect, termination
 * and loop-exit notices.
 */
package com.norrivio.cerevrum.gearvr.bgservice;

public interface IUnityBackgroundServiceExecutible 
{
	public boolean threadedLoopStep();
	public void onExitLoop(boolean shouldTerminate);	
	public void onShouldTerminate();
	public void onConnected(IUnityBackgroundService serviceObject);
	public void onDisconnected();
}
