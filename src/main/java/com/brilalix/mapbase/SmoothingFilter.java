package com.brilalix.mapbase;

/**
 * Moving average over the last size samples; all samples start at initial.
 */
public class SmoothingFilter {

	private final int[] samples;
	private final int initial;
	private int next = 0;

	public SmoothingFilter(int size, int initial) {
		this.samples = new int[size];
		this.initial = initial;
		reset();
	}

	public void add(int value) {
		samples[next] = value;
		next = (next + 1) % samples.length;
	}

	public int getValue() {
		long sum = 0;
		for (int i = 0; i < samples.length; i++) sum += samples[i];
		return (int) (sum / samples.length);
	}

	/**
	 * Adds delta to every stored sample (used across the 0/360 wrap).
	 */
	public void offset(int delta) {
		for (int i = 0; i < samples.length; i++) samples[i] += delta;
	}

	public void reset() {
		for (int i = 0; i < samples.length; i++) samples[i] = initial;
		next = 0;
	}

}
