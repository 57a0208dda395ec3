package com.obrilin.fddbscanner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProfileTest extends AppTestBase {
	@Test
	public void downloadsStoresAndShowsProfile() {
		login();
		ProfileActivity a = start(ProfileActivity.class);
		assertEquals("180 cm", text(a, R.id.tvHeightValue));
	}
}
