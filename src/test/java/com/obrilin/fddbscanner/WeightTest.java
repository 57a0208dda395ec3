package com.obrilin.fddbscanner;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.text.DecimalFormat;

import org.junit.Test;

public class WeightTest extends AppTestBase {
	static String kg(double w) {
		// The "0.0" pattern gives one decimal and the default locale's separator, so under a
		// German locale 72.5 becomes "72,5 kg".
		return new DecimalFormat("0.0").format(w) + " kg";
	}

	@Test
	public void showsAndSavesWeight() {
		login();
		WeightActivity a = start(WeightActivity.class);
		assertEquals(kg(80.0), text(a, R.id.tvWeight));
		((EditText) a.findViewById(R.id.etWeight)).setText("72,5");
		menu(a, "Speichern");
		assertEquals(72.5, api.currentWeight(), 0);
		assertEquals(kg(72.5), text(a, R.id.tvWeight));
	}

	@Test
	public void refusesZeroAndNeedsLogin() {
		assertEquals(app.getString(R.string.error_add_login), info(start(WeightActivity.class)));
		login();
		WeightActivity a = start(WeightActivity.class);
		((EditText) a.findViewById(R.id.etWeight)).setText("0");
		menu(a, "Speichern");
		assertEquals(app.getString(R.string.error_number_greater_zero), toast());
		assertEquals(80.0, api.currentWeight(), 0);
		assertEquals(kg(80.0), text(a, R.id.tvWeight));
	}
}
