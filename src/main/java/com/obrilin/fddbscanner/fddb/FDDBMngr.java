/*
 * Wraps a remote nutrition-diary web API: each public method builds one RestClient request (the
 * API key, credentials where needed, form or query parameters), runs it synchronously and turns
 * the HTTP result into a return value. Read calls parse the XML body with Simple XML into result
 * classes and hand back their payload, while write calls only inspect the response code. Every
 * method records its outcome in the single shared status field instead of throwing, so callers
 * read getStatus() right after a call to tell failure apart from an empty or default result. Calls
 * block on the network, and each call overwrites the status left by the one before it.
 */
package com.obrilin.fddbscanner.fddb;

import android.util.Log;

import com.obrilin.fddbscanner.fddb.xml.diary.diaryelement;
import com.obrilin.fddbscanner.fddb.xml.item.Item;
import com.obrilin.fddbscanner.fddb.xml.item.Result;
import com.obrilin.fddbscanner.fddb.xml.item.ShortItem;
import com.obrilin.fddbscanner.fddb.xml.list.BasicList;
import com.obrilin.fddbscanner.fddb.xml.list.FilledList;
import com.obrilin.fddbscanner.fddb.xml.list.ListItem;
import com.obrilin.fddbscanner.fddb.xml.list.ListListResult;
import com.obrilin.fddbscanner.fddb.xml.list.ListResult;
import com.obrilin.fddbscanner.fddb.xml.marker.Marker;
import com.obrilin.fddbscanner.fddb.xml.profile.Profile;
import com.obrilin.fddbscanner.fddb.xml.user.History;
import com.obrilin.fddbscanner.tools.KGJTools;
import com.obrilin.fddbscanner.tools.RestClient;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FDDBMngr {
	
	/**
	 * Sent as the "apikey" query parameter by read methods, and appended directly into the URL by
	 * most write methods.
	 */
	private static String APIKEY = "YOUR_API_KEY";
	/**
	 * Read once when the class loads; setting the "fddb.api" system property before first use
	 * points every request at another base URL.
	 */
	private static String API = System.getProperty("fddb.api", "https://fddb.info/api/v8");
	
	/**
	 * Outcome of the most recent call on this instance, overwritten by every method; it stays null
	 * until the first call.
	 */
	private STATUS status;

	public STATUS getStatus() {
		return status;
	}
	
	/**
	 * Outcome codes shared by all calls; the same HTTP code can map to different values depending
	 * on the method, so each method documents its own mapping.
	 */
	public static enum STATUS {
		OK, PARSE_ERROR, CONN_ERROR, FORBIDDEN, NOT_FOUND, BAD_REQUEST, PARTIALLY_SO_CONTINUE;
	}
	
	/**
	 * Looks up products by barcode through the path segment "ean_<code>"; on success it returns
	 * the parsed item list with status OK, otherwise null with the status set below.
	 */
	public List<Item> getItemsByEan(String ean) {
		RestClient rc = new RestClient(API+"/item/ean_"+ean+".xml");
		rc.AddParam("apikey", APIKEY);
		rc.AddParam("lang", "de");
		rc.setCharset("ISO-8859-1");
		try {
			rc.Execute(RestClient.RequestMethod.GET);
			int rcode = rc.getResponseCode();
			if (rcode == 200) {
				String result = rc.getResponse();
		        Serializer serializer = new Persister();
		        // The false flag turns off Simple XML's strict mode, so elements in the response
		        // that have no matching field in Result are ignored instead of failing the parse.
		        Result element = serializer.read(Result.class, new StringReader(result), false); 
		        List<Item> items = element.getItems();
		        status = STATUS.OK;
		        return items;
		    }
			else
			{				
				// Read methods map 404 to NOT_FOUND and 403 to FORBIDDEN, and every other non-200
				// code, including 400 and 5xx, to CONN_ERROR.
				if(rcode == 404)
					status = STATUS.NOT_FOUND;
				else if(rcode == 403)
					status = STATUS.FORBIDDEN;
		        else
		        	status = STATUS.CONN_ERROR;
			}
		} catch (Exception e) {
			// This catch covers both network failures from Execute and XML parse failures, and
			// reports both as PARSE_ERROR.
			status = STATUS.PARSE_ERROR;
			Log.d("EXCEPTIONHERE: ",e.toString());
		}
		return null;
	}
	
	/**
	 * Free-text product search; it follows the same request, parse and status pattern as
	 * getItemsByEan, but passes the text as a query parameter rather than in the path.
	 */
	public List<Item> getItemsByText(String text) {
		RestClient rc = new RestClient(API+"/search/item.xml");
		rc.AddParam("apikey", APIKEY);
		rc.AddParam("lang", "de");
		// The raw search text is handed to AddParam; any encoding of it is left to RestClient.
		rc.AddParam("q", text);
		rc.setCharset("ISO-8859-1");
		try {
			rc.Execute(RestClient.RequestMethod.GET);
			int rcode = rc.getResponseCode();
			if (rcode == 200) {
				String result = rc.getResponse();
		        Serializer serializer = new Persister();
		        Result element = serializer.read(Result.class, new StringReader(result), false); 
		        List<Item> items = element.getItems();
		        status = STATUS.OK;
		        return items;
		    }
			else
			{				
				if(rcode == 404)
					status = STATUS.NOT_FOUND;
				else if(rcode == 403)
					status = STATUS.FORBIDDEN;
		        else
		        	status = STATUS.CONN_ERROR;
			}
		} catch (Exception e) {
			status = STATUS.PARSE_ERROR;
			Log.d("EXCEPTIONHERE: ",e.toString());
		}
		return null;
	}
	
	/**
	 * Fetches a single product by numeric id, returning the first item of the parsed result, or
	 * null with a status on failure.
	 */
	public Item getItemById(int id) {
		RestClient rc = new RestClient(API+"/item/id_"+id+".xml");
		rc.AddParam("apikey", APIKEY);
		rc.AddParam("lang", "de");
		rc.setCharset("ISO-8859-1");
		try {
			rc.Execute(RestClient.RequestMethod.GET);
			int rcode = rc.getResponseCode();
			if (rcode == 200) {
				String result = rc.getResponse();
		        Serializer serializer = new Persister();
		        Result element = serializer.read(Result.class, new StringReader(result), false); 
		        // If the response holds no items, get(0) throws, the catch below sets PARSE_ERROR,
		        // and the method returns null.
		        Item item = element.getItems().get(0);
		        status = STATUS.OK;
		        return item;
		    }
			else
			{				
				if(rcode == 404)
					status = STATUS.NOT_FOUND;
				else if(rcode == 403)
					status = STATUS.FORBIDDEN;
		        else
		        	status = STATUS.CONN_ERROR;
				
				// On a non-200 response the body is still read and logged, for diagnosis only; it
				// does not change the return value.
				String result = rc.getResponse();
				Log.d("fddb-scanner", "API response: "+result);
			}
		} catch (Exception e) {
			status = STATUS.PARSE_ERROR;
			Log.d("EXCEPTIONHERE: ",e.toString());
		}
		return null;
	}
	
	/**
	 * Checks credentials against the auth endpoint; unlike the other methods, a 403 here counts as
	 * a valid answer, so status OK with false means wrong credentials.
	 */
	public Boolean isValidAccount(String email, String pass) {
		RestClient rc = new RestClient(API+"/user/auth.xml");
		rc.AddParam("apikey", APIKEY);
		rc.setCreds(email, pass);
		try {
			rc.Execute(RestClient.RequestMethod.GET);
			int rcode = rc.getResponseCode();
			if (rcode == 200) {
		        status = STATUS.OK;
		        return true;
		    }
			else if(rcode == 403) {
				// the server answered, but rejected the credentials
				status = STATUS.OK;
				return false;
			}
			else {				
		        // Any other code, such as 404 or 5xx, is reported as PARSE_ERROR, while an
		        // exception is reported as CONN_ERROR.
		        status = STATUS.PARSE_ERROR;
		        return false;
			}
		} catch (Exception e) {
			status = STATUS.CONN_ERROR;
			return false;
		}
	}

	/**
	 * Posts one diary entry for an item with a custom amount at the given timestamp; write methods
	 * map 403 to FORBIDDEN, 400 to BAD_REQUEST, other codes to PARSE_ERROR, and exceptions to
	 * CONN_ERROR.
	 */
	public Boolean addCustomServingToDiary(String email, String pass, int itemid, int count, int timestamp) {
		// The key is part of the URL here, while the other values go through AddParam.
		RestClient rc = new RestClient(API+"/diary/add_item.xml?apikey="+APIKEY);
		rc.AddParam("item_id", String.valueOf(itemid));
		rc.AddParam("custom_serving", String.valueOf(count));
		rc.AddParam("timestamp", String.valueOf(timestamp));
		rc.setCreds(email, pass);
		try {
			rc.Execute(RestClient.RequestMethod.POST);
			int rcode = rc.getResponseCode();
			if (rcode == 200) {
		        status = STATUS.OK;
		        return true;
		    }
			else {				
		        if(rcode == 403)
		        	status = STATUS.FORBIDDEN;
		        else if(rcode == 400)
		        	status = STATUS.BAD_REQUEST;
		        else
		        	status = STATUS.PARSE_ERROR;
		        return false;
			}
		} catch (Exception e) {
			status = STATUS.CONN_ERROR;
			return false;
		}
	}
	
	/**
	 * Posts one diary entry per list element, each scaled from the list's own serving count to the
	 * requested count, and stops at the first failure; entries posted before that failure stay in
	 * the diary.
	 */
	public Boolean _addAllListItems(String email, String pass, FilledList filledList, int count, int timestamp) {
		STATUS tempStat = STATUS.OK;
		for (ListItem listItem : filledList.listelements) {
			RestClient rc = new RestClient(API+"/diary/add_item.xml?apikey="+APIKEY);
			rc.AddParam("item_id", String.valueOf(listItem.itemid));
			// With numberofservings 0 the stored amount is sent unscaled and no division takes
			// place; otherwise, for example serving 200, count 2 and numberofservings 4, the
			// amount is 200*2/4 = 100, converted by KGJTools.double2int.
			if(filledList.numberofservings == 0)
				rc.AddParam("custom_serving", String.valueOf(KGJTools.double2int(listItem.serving)));
			else
				rc.AddParam("custom_serving", String.valueOf(KGJTools.double2int((listItem.serving * count) / filledList.numberofservings)));
			rc.AddParam("timestamp", String.valueOf(timestamp));
			rc.setCreds(email, pass);
			try {
				rc.Execute(RestClient.RequestMethod.POST);
				int rcode = rc.getResponseCode();
				if (rcode == 200) {
					tempStat = STATUS.OK;
				}
				else {				
					if(rcode == 403)
						tempStat = STATUS.FORBIDDEN;
			        else if(rcode == 400)
			        	tempStat = STATUS.BAD_REQUEST;
			        else
			        	tempStat = STATUS.PARSE_ERROR;
			         
				}
			} catch (Exception e) {
				tempStat = STATUS.CONN_ERROR;
			}
			// The first non-OK result ends the loop, so tempStat holds that failure; an empty list
			// leaves it at OK, and the method returns true.
			if(tempStat != STATUS.OK)
				break;
		}
		// Status is written only once, after the loop, so it reflects either full success or the
		// single failure that stopped it.
		status = tempStat;
		return status == STATUS.OK;
	}
	
	/**
	 * Marks an item as a favourite through the marker endpoint, using the same write status
	 * mapping as addCustomServingToDiary.
	 */
	public Boolean addFavoriteProduct(String email, String pass, int itemid) {
		RestClient rc = new RestClient(API+"/marker/add.xml?apikey="+APIKEY);
		// Object type 1 is the same value getFavoriteItems filters on when it reads markers back.
		rc.AddParam("objecttype", "1");
		rc.AddParam("mode", "1");
		rc.AddParam("objectid", String.valueOf(itemid));
		rc.setCreds(email, pass);
		try {
			rc.Execute(RestClient.RequestMethod.POST);
			int rcode = rc.getResponseCode();
			if (rcode == 200) {
		        status = STATUS.OK;
		        return true;
		    }
			else {				
		        if(rcode == 403)
		        	status = STATUS.FORBIDDEN;
		        else if(rcode == 400)
		        	status = STATUS.BAD_REQUEST;
		        else
		        	status = STATUS.PARSE_ERROR;
		        return false;
			}
		} catch (Exception e) {
			status = STATUS.CONN_ERROR;
			return false;
		}
	}
	
	
	/**
	 * Attaches a barcode to an existing item by posting it to the item's changedata path; a long
	 * holds EAN-13 values, which exceed the int range.
	 */
	public Boolean addEanToProduct(String email, String pass, int itemid, long ean) {
		RestClient rc = new RestClient(API+"/item/changedata_"+String.valueOf(itemid)+".xml?apikey="+APIKEY);
		rc.AddParam("ean", String.valueOf(ean));
		rc.setCreds(email, pass);
		try {
			rc.Execute(RestClient.RequestMethod.POST);
			int rcode = rc.getResponseCode();
			if (rcode == 200) {
		        status = STATUS.OK;
		        return true;
		    }
			else {				
		        if(rcode == 403)
		        	status = STATUS.FORBIDDEN;
		        else if(rcode == 400)
		        	status = STATUS.BAD_REQUEST;
		        else
		        	status = STATUS.PARSE_ERROR;
		        return false;
			}
		} catch (Exception e) {
			status = STATUS.CONN_ERROR;
			return false;
		}
	}
	
	/**
	 * Posts an activity entry with its duration and energy value; cal is sent under the parameter
	 * name activity_kj exactly as passed, with no conversion here.
	 */
	public Boolean addActivity(String email, String pass, int activityid, int duration, int cal) {
		RestClient rc = new RestClient(API+"/diary/add_activity.xml?apikey="+APIKEY);
		rc.AddParam("activity_id", String.valueOf(activityid));
		rc.AddParam("activity_duration", String.valueOf(duration));
		rc.AddParam("activity_kj", String.valueOf(cal));
		rc.setCreds(email, pass);
		try {
			rc.Execute(RestClient.RequestMethod.POST);
			int rcode = rc.getResponseCode();
			if (rcode == 200) {
		        status = STATUS.OK;
		        return true;
		    }
			else {				
		        if(rcode == 403)
		        	status = STATUS.FORBIDDEN;
		        else if(rcode == 400)
		        	status = STATUS.BAD_REQUEST;
		        else
		        	status = STATUS.PARSE_ERROR;
		        return false;
			}
		} catch (Exception e) {
			status = STATUS.CONN_ERROR;
			return false;
		}
	}
	
	/**
	 * Adds count entries of a predefined serving, sending the same request, built once, count
	 * times.
	 */
	public Boolean addServingToDiary(String email, String pass, int itemid, int count, int servingid, int timestamp) {
		RestClient rc = new RestClient(API+"/diary/add_item.xml?apikey="+APIKEY);
		rc.AddParam("item_id", String.valueOf(itemid));
		rc.AddParam("serving_id", String.valueOf(servingid));
		rc.AddParam("timestamp", String.valueOf(timestamp));
		rc.setCreds(email, pass);
		// A count below 1 sends nothing and is answered as a bad request.
		status = STATUS.BAD_REQUEST;
		// A non-200 response breaks out with its status; posts that already succeeded are kept,
		// and the result is false.
		for(int i = 0;i<count;i++)
		{
			try {
				rc.Execute(RestClient.RequestMethod.POST);
				int rcode = rc.getResponseCode();
				if (rcode == 200) {
			        status = STATUS.OK;
			    }
				else {				
			        if(rcode == 403)
			        	status = STATUS.FORBIDDEN;
			        else if(rcode == 400)
			        	status = STATUS.BAD_REQUEST;
			        else
			        	status = STATUS.PARSE_ERROR;
			        break;
				}
			} catch (Exception e) {
				// An exception returns at once with CONN_ERROR, with no further attempts.
				status = STATUS.CONN_ERROR;
				return false;
			}
		}
		return status == STATUS.OK;
	}
	
	/**
	 * Fetches one day's diary, with day, month and year inserted unpadded into the path, and
	 * parses it with the diary package's own Result class.
	 */
	public List<diaryelement> getDiaryByDay(String email, String pass, int day, int month, int year) {
		RestClient rc = new RestClient(API+"/diary/get_day_"+day+"_"+month+"_"+year+".xml");
		rc.AddParam("apikey", APIKEY);
		rc.AddParam("lang", "de");
		rc.setCreds(email, pass);
		rc.setCharset("ISO-8859-1");
		try {
			rc.Execute(RestClient.RequestMethod.GET);
			int rcode = rc.getResponseCode();
			if (rcode == 200) {
				String result = rc.getResponse();
		        Serializer serializer = new Persister();
		        // Fully qualified, because this Result has the same simple name as the item Result
		        // imported above.
		        com.obrilin.fddbscanner.fddb.xml.diary.Result element = serializer.read(com.obrilin.fddbscanner.fddb.xml.diary.Result.class, new StringReader(result), false); 
		        List<diaryelement> diaryElements = element.getDiaryElements();
		        status = STATUS.OK;
		        return diaryElements;
		    }
			else
			{				
				if(rcode == 404)
					status = STATUS.NOT_FOUND;
				else if(rcode == 403)
					status = STATUS.FORBIDDEN;
		        else
		        	status = STATUS.CONN_ERROR;
			}
		} catch (Exception e) {
			status = STATUS.PARSE_ERROR;
			Log.d("EXCEPTIONHERE: ",e.toString());
		}
		return null;
	}
	
	/**
	 * Reads the complete marker list and keeps only the short item details of markers whose object
	 * type is 1.
	 */
	public List<ShortItem> getFavoriteItems(String email, String pass) {
		RestClient rc = new RestClient(API+"/marker/list_complete.xml");
		rc.AddParam("apikey", APIKEY);
		rc.AddParam("lang", "de");
		rc.setCreds(email, pass);
		rc.setCharset("ISO-8859-1");
		try {
			rc.Execute(RestClient.RequestMethod.GET);
			int rcode = rc.getResponseCode();
			if (rcode == 200) {
				String result = rc.getResponse();
		        Serializer serializer = new Persister();
		        com.obrilin.fddbscanner.fddb.xml.marker.Result element = serializer.read(com.obrilin.fddbscanner.fddb.xml.marker.Result.class, new StringReader(result), false); 
		        // A response without markers gives null with status OK, so callers must treat null
		        // plus OK as "no favourites" rather than as a failure.
		        if(element.markers == null)
		        {
		        	status = STATUS.OK;
		        	return null;
		        }
		        List<Marker> items = element.markers;
		        List<ShortItem> rvItems = new ArrayList<ShortItem>();
		        for (Marker marker : items) {
		        	// Markers with any other object type are skipped, so the returned list can be
		        	// empty even when markers exist.
		        	if(marker.objecttype == 1)
		        		rvItems.add(marker.objectdetails.shortitem);
				}
		        status = STATUS.OK;
		        return rvItems;
		    }
			else
			{				
				if(rcode == 404)
					status = STATUS.NOT_FOUND;
				else if(rcode == 403)
					status = STATUS.FORBIDDEN;
		        else
		        	status = STATUS.CONN_ERROR;
				
				String result = rc.getResponse();
				Log.d("fddb-scanner", "API response: "+result);
			}
		} catch (Exception e) {
			status = STATUS.PARSE_ERROR;
			Log.d("EXCEPTIONHERE: ",e.toString());
		}
		return null;
	}
	
	/**
	 * Fetches the user's lists as BasicList entries; as in getFavoriteItems, a missing list
	 * element gives null with status OK.
	 */
	public List<BasicList> getListList(String email, String pass) {
		RestClient rc = new RestClient(API+"/list/list.xml");
		rc.AddParam("apikey", APIKEY);
		rc.AddParam("lang", "de");
		rc.setCreds(email, pass);
		rc.setCharset("ISO-8859-1");
		try {
			rc.Execute(RestClient.RequestMethod.GET);
			int rcode = rc.getResponseCode();
			if (rcode == 200) {
				String result = rc.getResponse();
				// Logs the full raw response under the tag "readme" before parsing, and the parsed
				// object after it.
				Log.d("readme", result);
		        Serializer serializer = new Persister();
		        ListListResult element = serializer.read(ListListResult.class, new StringReader(result), false);
		        Log.d("readme", element.toString());
		        if(element.basicListList == null)
		        {
		        	status = STATUS.OK;
		        	return null;
		        }
		        List<BasicList> items = element.basicListList;
		        status = STATUS.OK;
		        return items;
		    }
			else
			{				
				if(rcode == 404)
					status = STATUS.NOT_FOUND;
				else if(rcode == 403)
					status = STATUS.FORBIDDEN;
		        else
		        	status = STATUS.CONN_ERROR;
				
				String result = rc.getResponse();
				Log.d("fddb-scanner", "API response: "+result);
			}
		} catch (Exception e) {
			status = STATUS.PARSE_ERROR;
			Log.d("EXCEPTIONHERE: ",e.toString());
		}
		return null;
	}
	
	/**
	 * Fetches one list by id with its elements as a FilledList, the input that _addAllListItems
	 * expects.
	 */
	public FilledList getList(String email, String pass, int id) {
		RestClient rc = new RestClient(API+"/list/id_"+id+".xml");
		rc.AddParam("apikey", APIKEY);
		rc.AddParam("lang", "de");
		rc.setCreds(email, pass);
		rc.setCharset("ISO-8859-1");
		try {
			rc.Execute(RestClient.RequestMethod.GET);
			int rcode = rc.getResponseCode();
			if (rcode == 200) {
				String result = rc.getResponse();
				Log.d("readme", result);
		        Serializer serializer = new Persister();
		        ListResult element = serializer.read(ListResult.class, new StringReader(result), false); 
		        if(element.filledList == null)
		        {
		        	status = STATUS.OK;
		        	return null;
		        }
		        FilledList items = element.filledList;
		        status = STATUS.OK;
		        return items;
		    }
			else
			{				
				if(rcode == 404)
					status = STATUS.NOT_FOUND;
				else if(rcode == 403)
					status = STATUS.FORBIDDEN;
		        else
		        	status = STATUS.CONN_ERROR;
				
				String result = rc.getResponse();
				Log.d("fddb-scanner", "API response: "+result);
			}
		} catch (Exception e) {
			status = STATUS.PARSE_ERROR;
			Log.d("EXCEPTIONHERE: ",e.toString());
		}
		return null;
	}
	
	/**
	 * Returns the user's current weight from the history element of the user Result.
	 */
	public double getWeight(String email, String pass) {
		RestClient rc = new RestClient(API+"/user/currentweight.xml?apikey="+APIKEY);
		rc.setCreds(email, pass);
		rc.setCharset("ISO-8859-1");
		try {
			rc.Execute(RestClient.RequestMethod.GET);
			int rcode = rc.getResponseCode();
			if (rcode == 200) {
				String result = rc.getResponse();
		        Serializer serializer = new Persister();
		        com.obrilin.fddbscanner.fddb.xml.user.Result element = serializer.read(com.obrilin.fddbscanner.fddb.xml.user.Result.class, new StringReader(result), false); 
		        History hist = element.history;
		        double returnvalue = hist.weight;
		        status = STATUS.OK;
		        return returnvalue;
		    }
			else
			{				
				if(rcode == 404)
					status = STATUS.NOT_FOUND;
				else if(rcode == 403)
					status = STATUS.FORBIDDEN;
		        else
		        	status = STATUS.CONN_ERROR;
				
				String result = rc.getResponse();
				Log.d("fddb-scanner", "API response: "+result);
			}
		} catch (Exception e) {
			status = STATUS.PARSE_ERROR;
			Log.d("EXCEPTIONHERE: ",e.toString());
		}
		// Every failure returns 0, so a real weight and a failed call can only be told apart
		// through getStatus().
		return 0;
	}
	
	/**
	 * Posts a new weight in kg as String.valueOf(double), for example 72.5 becomes "72.5"; it uses
	 * the read-style status mapping, so other codes are CONN_ERROR and exceptions are PARSE_ERROR.
	 */
	public Boolean setWeight(String email, String pass, double weight) {
		RestClient rc = new RestClient(API+"/user/add_weight.xml?apikey="+APIKEY);
		rc.setCreds(email, pass);
		rc.AddParam("weightkg", String.valueOf(weight));
		rc.setCharset("ISO-8859-1");
		try {
			rc.Execute(RestClient.RequestMethod.POST);
			int rcode = rc.getResponseCode();
			if (rcode == 200) {
		        status = STATUS.OK;
		        return true;
		    }
			else
			{				
				if(rcode == 404)
					status = STATUS.NOT_FOUND;
				else if(rcode == 403)
					status = STATUS.FORBIDDEN;
		        else
		        	status = STATUS.CONN_ERROR;
				
				String result = rc.getResponse();
				Log.d("fddb-scanner", "API response: "+result);
			}
		} catch (Exception e) {
			status = STATUS.PARSE_ERROR;
			Log.d("EXCEPTIONHERE: ",e.toString());
		}
		return false;
	}
	
	/**
	 * Parses the whole response body directly into Profile, with no wrapping Result element.
	 */
	public Profile getProfile(String email, String pass) {
		RestClient rc = new RestClient(API+"/user/profile.xml");
		rc.AddParam("apikey", APIKEY);
		rc.AddParam("lang", "de");
		rc.setCreds(email, pass);
		rc.setCharset("ISO-8859-1");
		try {
			rc.Execute(RestClient.RequestMethod.GET);
			int rcode = rc.getResponseCode();
			if (rcode == 200) {
				String result = rc.getResponse();
		        Serializer serializer = new Persister();
		        Profile element = serializer.read(Profile.class, new StringReader(result), false); 
		        status = STATUS.OK;
		        return element;
		    }
			else
			{				
				if(rcode == 404)
					status = STATUS.NOT_FOUND;
				else if(rcode == 403)
					status = STATUS.FORBIDDEN;
		        else
		        	status = STATUS.CONN_ERROR;
			}
		} catch (Exception e) {
			status = STATUS.PARSE_ERROR;
			Log.d("EXCEPTIONHERE: ",e.toString());
		}
		return null;
	}
	
	/**
	 * Deletes a diary entry by its uid in the path; codes other than 200 and 403, including 400,
	 * are reported as PARSE_ERROR.
	 */
	public Boolean removeEntry(String email, String pass, int uid) {
		RestClient rc = new RestClient(API+"/diary/delete_"+uid+".xml");
		rc.AddParam("apikey", APIKEY);
		rc.setCreds(email, pass);
		try {
			// The delete is sent as a GET request to the delete path, not as a POST like the other
			// write calls.
			rc.Execute(RestClient.RequestMethod.GET);
			int rcode = rc.getResponseCode();
			if (rcode == 200) {
		        status = STATUS.OK;
		        return true;
		    }
			else {				
		        if(rcode == 403)
		        	status = STATUS.FORBIDDEN;
		        else
		        	status = STATUS.PARSE_ERROR;
		        return false;
			}
		} catch (Exception e) {
			status = STATUS.CONN_ERROR;
			return false;
		}
	}

	/**
	 * Removes a marker of any object type, passed through unchanged; getFavoriteItems only returns
	 * type 1, so that is the type matching its items.
	 */
	public Boolean removeFavoriteItem(String email, String pass, int objecttype, int objectid) {
		RestClient rc = new RestClient(API+"/marker/delete.xml?apikey="+APIKEY);
		rc.AddParam("objecttype", objecttype+"");
		rc.AddParam("objectid", objectid+"");
		rc.setCreds(email, pass);
		try {
			rc.Execute(RestClient.RequestMethod.POST);
			int rcode = rc.getResponseCode();
			if (rcode == 200) {
		        status = STATUS.OK;
		        return true;
		    }
			else {				
		        if(rcode == 403)
		        	status = STATUS.FORBIDDEN;
		        else
		        	status = STATUS.PARSE_ERROR;
		        return false;
			}
		} catch (Exception e) {
			status = STATUS.CONN_ERROR;
			return false;
		}
	}
	
	/**
	 * Builds the same add_item request as addCustomServingToDiary, with the amount as
	 * custom_serving and the same status mapping.
	 */
	public Boolean addTimestampedServingToDiary(String email, String pass,
			int itemid, int amount, int timestamp) {
		RestClient rc = new RestClient(API+"/diary/add_item.xml?apikey="+APIKEY);
		rc.AddParam("item_id", String.valueOf(itemid));
		rc.AddParam("custom_serving", String.valueOf(amount));
		rc.AddParam("timestamp", String.valueOf(timestamp));
		rc.setCreds(email, pass);
		try {
			rc.Execute(RestClient.RequestMethod.POST);
			int rcode = rc.getResponseCode();
			if (rcode == 200) {
		        status = STATUS.OK;
		        return true;
		    }
			else {				
		        if(rcode == 403)
		        	status = STATUS.FORBIDDEN;
		        else if(rcode == 400)
		        	status = STATUS.BAD_REQUEST;
		        else
		        	status = STATUS.PARSE_ERROR;
		        return false;
			}
		} catch (Exception e) {
			status = STATUS.CONN_ERROR;
			return false;
		}
	}
}
