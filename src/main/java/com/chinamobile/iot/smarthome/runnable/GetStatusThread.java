/*
 * Loop that does no work of its own: it waits up to one second at a time until setStop clears
 * runSwitch. Because setStop holds the same lock, the loop sees false as soon as it wakes and then
 * exits.
 */
package com.chinamobile.iot.smarthome.runnable;

/**
 * 获取设备状态线程
 *
 */
public class GetStatusThread extends Thread
{
	public boolean runSwitch = true;
	
	@Override
	public void run()
	{
		synchronized (this)
		{
			while (runSwitch)
			{
				try
				{
					wait(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public void setStop()
	{
		synchronized (this)
		{
			notify();
			runSwitch = false;
		}
	}
}
