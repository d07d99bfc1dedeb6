/*
 * Estimates frames per second from the last 16 frame intervals in milliseconds. tickFrame measures
 * the time since its previous call and feeds it to tick, which stores it in a ring buffer. The
 * estimate stays 0 until 16 samples exist. After that it is 16000 divided by their sum, kept to
 * two decimals. A frame count and total time are kept separately and are cleared by resetAverage.
 */
package com.selrevan;

public class FpsCounter {
	private float curr_count;
	private int prev_tick_time;
	private final int num_samples = 16;
	private int sample_pos;
	private int[] samples = new int[num_samples];
	private boolean is_init;
	private int total_time;
	private int frame_count;
	
	public FpsCounter() {
		reset();
		resetAverage();
	}
	
	public void tick(int time) {
		frame_count++;
		total_time += time;
		samples[sample_pos] = time;
		if (++sample_pos == num_samples) {
			is_init = true;
			sample_pos = 0;
		}
		
		if (!is_init) {
			curr_count = 0;
		} else {
			int ret = 0;
			for (int i =0; i < num_samples; i++)
				ret += samples[i];
			if (ret < 10) // otherwise can get some tiny number
				curr_count = 0.0f;
			else
				curr_count = (1000 * 100 * num_samples / ret) * 0.01f;
		}
	}
	
	public float getCount() {
		return curr_count;
	}
	
	void reset() {
		for (int i=num_samples; i-- > 0;) {
			samples[i] = 0;
		}
		sample_pos = 0;
		is_init = false;
		curr_count = 0;
		prev_tick_time = 0;
	}
	
	public void resetAverage() {
		frame_count = 0;
		total_time = 1;
	}
	
	public int getFrameCount() {
		return frame_count;
	}
	
	public String tickFrame() {
		int t = (int)System.currentTimeMillis();
		// The first call only records the time, because there is no interval yet.
		if (prev_tick_time != 0)
			tick(t - prev_tick_time);
		
		prev_tick_time = t;
		return String.format("%.1f", getCount());
	}
}
