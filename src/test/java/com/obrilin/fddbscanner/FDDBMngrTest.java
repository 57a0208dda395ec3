/*
 * Checks how FDDBMngr turns server answers into a return value plus a status that getStatus
 * reports afterwards. Each test gets a fresh manager, makes one call at a time and checks value
 * and status together through is. The first two tests talk to the api fixture from AppTestBase.
 * The third points the manager's static API address at a local HTTP server, changes its status
 * code and body between calls, and then stops it to cause connection failures.
 */
package com.obrilin.fddbscanner;

import static com.obrilin.fddbscanner.fddb.FDDBMngr.STATUS.*;
import static org.junit.Assert.assertEquals;

import com.obrilin.fddbscanner.fddb.FDDBMngr;
import com.sun.net.httpserver.HttpServer;

import fddb.standin.FddbApiStandIn.Entry;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;

public class FDDBMngrTest extends AppTestBase {
	/**
	 * Fixed timestamp for every diary call, so stored entries can be compared exactly.
	 */
	final int ts = 1700000000;
	FDDBMngr f;

	@Before
	public void mngr() {
		f = new FDDBMngr();
	}

	/**
	 * Joins value and status on each side, so a failure shows both, e.g. "false OK" against "false
	 * FORBIDDEN"; the status is read after the call and so reflects the most recent request.
	 */
	void is(Object result, Object expected, FDDBMngr.STATUS status) {
		assertEquals(expected + " " + status, result + " " + f.getStatus());
	}

	@Test
	public void checksAccountAndPostsTimestampedServing() {
		String e = api.getAccountEmail(), p = api.getAccountPassword();
		is(f.isValidAccount(e, p), true, OK);
		// A wrong password still yields OK: the request succeeded and only the answer is negative.
		is(f.isValidAccount(e, "falsch"), false, OK);
		is(f.addTimestampedServingToDiary(e, p, 10002, 120, ts), true, OK);
		Entry d = api.diary().get(0);
		assertEquals(ts + "|10002|120", d.timestamp + "|" + d.itemId + "|" + d.grams);
	}

	@Test
	public void mapsStandInAnswers() {
		String e = api.getAccountEmail(), p = api.getAccountPassword();
		// Each line pairs a fixture answer with its status: unknown item 99999 gives BAD_REQUEST,
		// a wrong password FORBIDDEN, an unknown id NOT_FOUND, and an entry or mark that does not
		// exist PARSE_ERROR.
		is(f.getItemsByText("müsli").size(), 2, OK);
		is(f.addCustomServingToDiary(e, p, 99999, 100, ts), false, BAD_REQUEST);
		is(f.addCustomServingToDiary(e, "falsch", 10001, 100, ts), false, FORBIDDEN);
		is(f.getFavoriteItems(e, "falsch"), null, FORBIDDEN);
		is(f.getItemById(99999), null, NOT_FOUND);
		is(f.removeEntry(e, p, 4711), false, PARSE_ERROR);
		is(f.removeFavoriteItem(e, p, 1, 10001), false, PARSE_ERROR);
		// Weight 0 and day 31 of month 2 both end in CONN_ERROR, and the stored weight of 80 is
		// left in place.
		is(f.setWeight(e, p, 0), false, CONN_ERROR);
		is(f.getDiaryByDay(e, p, 31, 2, 2024), null, CONN_ERROR);
		assertEquals(80.0, api.currentWeight(), 0);
	}

	@Test
	public void mapsOtherCodeBadXmlAndNoServer() throws Exception {
		String e = api.getAccountEmail(), p = api.getAccountPassword();
		// Single-element arrays let the handler lambda, which can only capture effectively final
		// variables, see the code and body changed later.
		final int[] code = {500};
		final String[] body = {"<result/>"};
		// Port 0 lets the system pick a free port, read back through getAddress below.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			byte[] b = body[0].getBytes("ISO-8859-1");
			// The announced length must equal the encoded byte count, so the body is turned into
			// bytes before the headers go out.
			x.sendResponseHeaders(code[0], b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		s.start();
		// The static base address is swapped by reflection and restored in finally, so later tests
		// reach the fixture again.
		Field field = FDDBMngr.class.getDeclaredField("API");
		field.setAccessible(true);
		Object old = field.get(null);
		try {
			field.set(null, "http://127.0.0.1:" + s.getAddress().getPort() + "/api/v8");
			// With status 500 the result depends on the method: account check and diary posting
			// report PARSE_ERROR, while item lookup and getWeight report CONN_ERROR, getWeight
			// returning 0.0.
			is(f.isValidAccount(e, p), false, PARSE_ERROR);
			is(f.getItemById(10001), null, CONN_ERROR);
			is(f.getWeight(e, p), 0.0, CONN_ERROR);
			is(f.addServingToDiary(e, p, 10002, 2, 502, ts), false, PARSE_ERROR);
			code[0] = 200;
			// A 200 answer with unterminated XML makes each parsing call return null with
			// PARSE_ERROR.
			body[0] = "<result><item><id>1</id>";
			is(f.getItemsByEan("4001234000015"), null, PARSE_ERROR);
			is(f.getProfile(e, p), null, PARSE_ERROR);
			is(f.getFavoriteItems(e, p), null, PARSE_ERROR);
			// With the server stopped most calls report CONN_ERROR, but getListList and getWeight
			// report PARSE_ERROR.
			s.stop(0);
			is(f.addActivity(e, p, 70, 30, 1273), false, CONN_ERROR);
			is(f.removeEntry(e, p, 1001), false, CONN_ERROR);
			is(f.isValidAccount(e, p), false, CONN_ERROR);
			is(f.getListList(e, p), null, PARSE_ERROR);
			is(f.getWeight(e, p), 0.0, PARSE_ERROR);
		} finally {
			s.stop(0);
			field.set(null, old);
		}
	}
}
