/*
 * Thread-safe integer sequence that starts at a random value from 0 to 9999.
 */
package at.ac.valvorix.commons.droid.util;

import java.util.Random;

public class SequenceCounter {
	private int value;
	
	public SequenceCounter() {
		this.value = new Random().nextInt(10000);
	}
	
	/**
	 * Returns the current value, then increments it; past Integer.MAX_VALUE it wraps to negative
	 * values.
	 */
	public synchronized int next() {
		int tmp = this.value;
		this.value++;
		return tmp;
	}
}
