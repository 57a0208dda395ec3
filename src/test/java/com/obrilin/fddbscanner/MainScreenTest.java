package com.obrilin.fddbscanner;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Test
	public void listsEntries() {
		FddbScannerActivity a = Robolectric.buildActivity(FddbScannerActivity.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.lv);
		assertEquals(8, lv.getAdapter().getCount());
	}
}
