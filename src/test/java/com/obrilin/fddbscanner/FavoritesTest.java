/*
 * Drives FavoritesActivity against the api fixture and the local DBHelper cache. Products are
 * marked on the server through FDDBMngr. The screen is then started, its rows read, tapped and
 * long-tapped, and the results checked in the started intents, the toasts, the cached table and
 * the favorites flags. The first test shows that a second start is served from the cache even
 * after the server changed, while a removal brings the list back in line with the server.
 */
package com.obrilin.fddbscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.obrilin.fddbscanner.fddb.FDDBMngr;
import com.obrilin.fddbscanner.fddb.xml.item.ShortItem;
import com.obrilin.fddbscanner.tools.DBHelper;
import com.obrilin.fddbscanner.tools.Sharable;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FavoritesTest extends AppTestBase {
	/**
	 * Marks each id for the fixture account and fails at the first id the server refuses.
	 */
	void mark(int... ids) {
		for (int id : ids)
			assertTrue(new FDDBMngr().addFavoriteProduct(api.getAccountEmail(), api.getAccountPassword(), id));
	}

	static ListView lv(FavoritesActivity a) {
		return (ListView) a.findViewById(R.id.lvResults);
	}

	/**
	 * Long-taps row 0, expects the removal option first in the dialog and picks it; idle runs
	 * queued work so the dialog exists and the removal has finished.
	 */
	static void removeFirst(FavoritesActivity a) {
		ListView lv = lv(a);
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 0), 0, 0);
		idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Aus gemerkten Produkten entfernen", d.getListView().getAdapter().getItem(0).toString());
		shadowOf(d).clickOnItem(0);
		idle();
	}

	@Test
	public void listsCachesOpensAndRemovesMarked() {
		loginWithProfile();
		mark(10002, 10004);
		FavoritesActivity a = start(FavoritesActivity.class);
		assertEquals("2 gemerkte Produkte", text(a, R.id.tvHeader));
		assertEquals("Käserei Almtal Bergkäse würzig, 50 % Fett i. Tr.", rowText(lv(a), 0, R.id.text));
		assertEquals("Müslimühle Bergfeld Knusper-Müsli Schoko", rowText(lv(a), 1, R.id.text));
		DBHelper db = new DBHelper(app);
		db.open();
		List<ShortItem> cached = db.getFavoriteItems();
		db.close();
		assertEquals(2, cached.size());
		// The cache keeps display order: row 0 is id 10004, as the tap below confirms.
		assertEquals(10004, cached.get(0).id);
		// After a download the cache counts as filled and not in need of an update.
		assertEquals("yes|no", flag(DBHelper.FLAG.HAS_FAVORITES) + "|" + flag(DBHelper.FLAG.NEEDS_FAVORITES_UPDATE));

		assertTrue(new FDDBMngr().removeFavoriteItem(api.getAccountEmail(), api.getAccountPassword(), 1, 10002));
		// The server now holds only 10004, yet the header still counts 2, because this start reads
		// the cache while no update is flagged.
		FavoritesActivity b = start(FavoritesActivity.class);
		assertEquals("2 gemerkte Produkte", text(b, R.id.tvHeader));
		// By default a tap starts a search by id instead of opening the product.
		click(lv(b), 0);
		Intent i = next();
		assertEquals(SearchActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("id|10004", i.getStringExtra("SEARCH_TYPE") + "|" + i.getStringExtra("SEARCH_CONTENT"));
		// With reload_marked_items off, a tap opens the cached ShortItem directly, passed inside a
		// Sharable.
		prefs().edit().putBoolean("reload_marked_items", false).commit();
		click(lv(b), 1);
		i = next();
		assertEquals(AddItemActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(10002, ((ShortItem) ((Sharable) i.getParcelableExtra("ITEM")).obj()).id);

		// Removing 10004 empties the server, and the list then shows the empty message although
		// the cache still held 10002.
		removeFirst(b);
		assertTrue(api.markedItems().isEmpty());
		assertEquals("Es wurden noch keine Produkte auf fddb.info \"gemerkt\".", info(b));
	}

	@Test
	public void needsLoginAndProfile() {
		assertEquals(app.getString(R.string.error_add_login), info(start(FavoritesActivity.class)));
		login();
		mark(10001);
		FavoritesActivity a = start(FavoritesActivity.class);
		assertEquals("1 gemerktes Produkt", text(a, R.id.tvHeader));
		// Logged in without a profile, the list loads but a tap only toasts and starts nothing.
		click(lv(a), 0);
		assertEquals(app.getString(R.string.error_add_login_and_profile), toast());
		assertNull(next());
		// An empty password counts as logged out, so the removal is refused and the mark stays on
		// the server.
		prefs().edit().putString("password", "").commit();
		removeFirst(a);
		assertEquals(app.getString(R.string.error_add_login), toast());
		assertEquals(1, api.markedItems().size());
	}

	@Test
	public void removingTheLastDownloadedMarkEmptiesListAndCache() {
		loginWithProfile();
		mark(10001);
		FavoritesActivity a = start(FavoritesActivity.class);
		assertEquals("1 gemerktes Produkt", text(a, R.id.tvHeader));
		removeFirst(a);
		assertEquals("Es wurden noch keine Produkte auf fddb.info \"gemerkt\".", info(a));
		DBHelper db = new DBHelper(app);
		db.open();
		assertTrue(db.getFavoriteItems().isEmpty());
		db.close();
		// Removing the last row also empties the cached table and sets HAS_FAVORITES to "no".
		assertEquals("no", flag(DBHelper.FLAG.HAS_FAVORITES));
	}
}
