package com.google.ads;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stand-in for the ad SDK's request; ad services are not rebuilt. It only keeps what the app sets,
 * so that a run or a test can see which request the ad view was given.
 */
public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum Gender {
		MALE, FEMALE
	}

	private Gender gender;
	private Calendar birthday;
	private final List<String> testDevices = new ArrayList<String>();

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public Gender getGender() {
		return gender;
	}

	public void setBirthday(Calendar birthday) {
		this.birthday = birthday;
	}

	public Calendar getBirthday() {
		return birthday;
	}

	public void addTestDevice(String device) {
		testDevices.add(device);
	}
}
