/*
 * Counts down on SystemClock.elapsedRealtime through Handler messages: start sets the stop time
 * and posts one, and each handled message recomputes the time left, stores it, ticks and reposts.
 * The Handler needs a Looper on the constructing thread.
 */
package net.dravafen.papertrell.components.microapp;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CustomCountDownTimer 
{	
	private final long mMillisInFuture;
	private final long mCountdownInterval;
	private long mStopTimeInFuture;
	private boolean mCancelled = false;
	private String  id ;
	private long timeElapsed = 0;


	private static final int MSG = 1;

	public CustomCountDownTimer(long millisInFuture, long countDownInterval,String id)
	{
		mMillisInFuture = millisInFuture;
		mCountdownInterval = countDownInterval;
		this.id = id;
	}

	
	public final long cancel()
	{
		mHandler.removeMessages(MSG);
		mCancelled = true;
		// Returns the last computed time remaining, not time elapsed; 0 before any message is
		// handled.
		return timeElapsed;
	}


	public final synchronized CustomCountDownTimer start() 
	{
		if (mMillisInFuture <= 0) 
		{
			onFinish(id);
		}
		else
		{
			mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
			mHandler.sendMessage(mHandler.obtainMessage(MSG));
			mCancelled = false;
		}
		return this;
	}

	public long getCurrentTick()
	{
		return timeElapsed;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			synchronized (CustomCountDownTimer.this) 
			{
				final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
				timeElapsed = millisLeft;
				if (millisLeft <= 0) 
				{
					onFinish(id);
				}
				else 
					if (millisLeft < mCountdownInterval)
					{
						// Under one interval left, no tick is sent; the next message lands when
						// time is up and calls onFinish.
						sendMessageDelayed(obtainMessage(MSG), millisLeft);
					}
					else 
					{
						long lastTickStart = SystemClock.elapsedRealtime();
						onTick(millisLeft, id);
						
						long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

						// special case: user's onTick took more than interval to complete, skip to next interval
						while (delay < 0)
						{
							// Example: interval 1000 and an onTick taking 2300 ms give delay
							// -1300, then -300, then 700, skipping missed ticks.
							delay += mCountdownInterval;
						}
						if (!mCancelled) 
						{
							sendMessageDelayed(obtainMessage(MSG), delay);
						}
					}
			}
		}
	};

	public abstract void onTick(long millisUntilFinished, String id);
	public abstract void onFinish(String id);
}
