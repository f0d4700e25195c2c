/*
 * Stand-in for Nokia's UI API class com.nokia.mid.sound.Sound, which no registry serves: a plain
 * stand-in for the phone's speaker. It keeps the tune and, instead of sounding it, writes one
 * line to System.out for each play. It decodes nothing.
 */
package com.nokia.mid.sound;

public class Sound {

	private final byte[] data;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loop) {
		System.out.println("Sound: a tune of " + data.length + " bytes played");
	}
}
