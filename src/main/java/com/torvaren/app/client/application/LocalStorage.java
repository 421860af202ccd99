/*
 * Saves and restores the app's account, per-city history, favorites, address list and credentials,
 * plus the city list, cards, current city and last city phone, as plain text in the app's private
 * files. Each record is a line of key=value fields, mostly joined by "|". Each save method writes
 * its whole file again with MODE_PRIVATE, which replaces the previous content, and each load
 * method rebuilds objects from that text. Per-city files are named by prefixing the city id, so a
 * load finds only what a save for the same city id wrote. Exceptions are caught and dropped
 * throughout, so a missing file or a bad line gives empty or partial results instead of an error.
 */
package com.torvaren.app.client.application;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.app.client.data.other.CardInfo;
import com.torvaren.app.client.data.other.Contact;
import com.torvaren.app.client.data.other.Driver;
import com.torvaren.app.client.data.other.Favorite;
import com.torvaren.app.client.data.other.Order;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.data.other.Station;
import com.torvaren.app.client.parser.ParameterParser;
import com.torvaren.app.client.parser.ParameterParser.ParameterValue;
import com.torvaren.app.client.parser.ParameterParser.ParsedParameters;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static methods and no fields. Nothing is shared between calls except the files
 * themselves, so the only ordering that matters is that a load sees whatever the matching save
 * last wrote.
 */
public class LocalStorage {
	
	/**
	 * Reads only the first line of "account_v1" and fills a new Driver from its "|"-separated
	 * pieces. The Driver is returned even when the file is missing or unreadable, so callers get
	 * an empty account rather than null.
	 */
	static Driver loadLegacyAccount(Context context) {
		Driver account = new Driver();
		try {
			// openFileInput throws when the file does not exist. The outermost catch absorbs that,
			// and the blank Driver is returned.
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("account_v1")));
			try {
				String line = reader.readLine();
				if (line != null) {
					// The pattern matches each maximal run of characters other than "|", so empty
					// fields produced by "||" are skipped. For example, "login=a||password=b"
					// yields the pieces "login=a" and "password=b".
					Pattern pattern = Pattern.compile("([^\\|]+)");
					Matcher matcher = pattern.matcher(line);
					while (matcher.find())
					{
						// The limit of 2 keeps every later "=" inside the value, so "password=a=b"
						// gives the value "a=b". A piece with no "=" gives an array of length 1
						// and is ignored.
						String[] keyValue = matcher.group(1).split("=", 2);
						if (keyValue.length == 2) {
							try {
								// The key is lowercased, so "Login" and "LOGIN" both match. The
								// value is trimmed, so leading and trailing spaces in a stored
								// value are lost.
								String key = keyValue[0].trim().toLowerCase();
								String value = keyValue[1].trim();
								if (key.equals("login")) {
									account.setLogin(value);
								}
								else if (key.equals("password")) {
									// The "password" value goes into the password field, and
									// loadAccount and saveAccount use the same mapping, so the
									// three must change together.
									account.setPassword(value);
								}
								else if (key.equals("city")) {
									// The city id is read only from this legacy format;
									// saveAccount writes no city key to "account_v2".
									account.setCityId(value);
								}
							} catch(Exception e) { }
						}
					}
				}
			} catch(Exception e) { }
			finally {
				// Runs even when parsing threw. A failure in close itself is caught by the outer
				// handler, and the account built so far is still returned.
				reader.close();				
			}
		} catch(Exception e) { }
		return account;
	}
	
	/**
	 * Rebuilds the history for one city from "<cityId>_history_v1". An "order" line makes a
	 * Station, and each later "route" line is attached to the Station whose id equals its id. A
	 * line that fails to parse is dropped and reading goes on.
	 */
	static ArrayList<Station> loadHistory(Context context, String cityId) {
		ArrayList<Station> result = new ArrayList<Station>();
		try {
			// String concatenation turns a null cityId into the name "null_history_v1", so the
			// lookup simply finds no file instead of throwing.
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(cityId + "_history_v1")));
			try {
				while (true) {
					String line = reader.readLine();
					if (line == null) break;
					
					try {
						// Each line is parsed inside its own try, so one malformed line is dropped
						// and reading continues with the next line.
						ParsedParameters parameters = ParameterParser.parse(line.trim());
						
						if (parameters.getValue("order") != null) {
							String id = parameters.getString("id");
							String from = parameters.getString("from");
							// "to" is read as an array. saveHistory writes this field as "to=["
							// followed by the "|"-separated entries and a closing "]".
							ArrayList<String> to = parameters.getArray("to");
							String orderDate = parameters.getString("order_date");
							String doneDate = parameters.getString("done_date");
							String status = parameters.getString("status");
							String comment = parameters.getString("comment");
							
							Station order = new Station();
							order.setFrom(from);
							order.setTo(to);
							order.setId(id);
							order.setOrderDate(orderDate);
							order.setDoneDate(doneDate);
							order.setStatus(status);
							order.setComment(comment);
							result.add(order);
						}
						else if (parameters.getValue("route") != null) {
							String orderId = parameters.getString("id");
							String name = parameters.getString("n");
							String strType = parameters.getString("type");
							String objectId = parameters.getString("o");
							String house = parameters.getString("h");
							String entrance = parameters.getString("e");
							int type = 0;
							// A missing or non-numeric type falls back to 0 instead of dropping
							// the route, so the address still loads, with kind 0.
							try { type = Integer.parseInt(strType); } catch (Exception e) { type = 0;}
							// stored type code -> address kind
							int kind = 0;
							// This is the inverse of the kind-to-type switch in saveHistory for
							// kinds 1 to 3: 3→1, 4→2, 5→3. Type 1 maps to kind 1001, which
							// saveHistory never writes back; it writes "0" for that kind. Stored
							// types 0 and 2 give kind 0.
							switch (type) {
							case 1: {
								kind = 1001;
								break;
							}
							case 3: {
								kind = 1;
								break;
							}
							case 4: {
								kind = 2;
								break;
							}
							case 5: {
								kind = 3;
								break;
							}
							}
							// The object id comes from "o" and the name from "n", the same keys
							// saveHistory writes for them.
							AddressItem address = new AddressItem(kind, objectId, name, house, entrance);
							// Only Stations already read are searched, so a route line that
							// appears before its order line is dropped. When two Stations share an
							// id, the break attaches the route to the first one only.
							for (Station order : result) {
								if (order != null) {
									// getId() is the order id stored by setId(id). A Station
									// with a null name would throw here and lose only this route
									// line.
									if (order.getId().equals(orderId)) {
										order.addAddress(address);
										break;
									}
								}
							}
						}
					} catch(Exception e) { }
				}
			} catch(Exception e) { }
			finally {
				reader.close();				
			}
		} catch(Exception e) { }
		return result;
	}

	/**
	 * Counts how often each address occurs across every Station's address list and returns the
	 * distinct addresses with the most frequent first. Two addresses count as the same when
	 * AddressItem.equals says so.
	 */
	static ArrayList<AddressItem> sortAddressesByPopularity(ArrayList<Station> list) {
		// Local helper that pairs one address with its occurrence count, which starts at 1 for the
		// first sighting. It uses the raw Comparable type and casts in compareTo.
		class RouteItemInfo implements Comparable {
			
			private AddressItem address;
			private int count;
			
			public RouteItemInfo(AddressItem address) {
				this.address = address;
				this.count = 1;
			}				
	
			/**
			 * Returns the reverse of natural numeric order, so higher counts sort first. For
			 * example, with counts 5 and 2 this returns -1 for the 5-count item, placing it before
			 * the 2-count item.
			 */
			public int compareCount(RouteItemInfo compared) {
				if (this.count < compared.count)
					return 1;
				else if (this.count == compared.count)
					return 0;
				else
					return -1;
			}

			public AddressItem getAddress() {
				return address;
			}

			/**
			 * For kind 1, when the kept address has no entrance and the new visit does, the kept
			 * address is replaced with the fuller one, so the result favours entries that carry an
			 * entrance. The count rises either way.
			 */
			public void addVisit(AddressItem address) {
				if (address == null) {
					return;
				}
				if (this.address == null) {
					this.address = address;
				}
				else if (this.address.getKind() == 1 && 
						TextUtils.isEmpty(this.address.getEntrance()) &&
						!TextUtils.isEmpty(address.getEntrance())
				) {
					this.address = address;						
				}
				this.count++;
			}

			@Override
			public int compareTo(Object another) {
				// The cast is sound only because the list sorted below holds nothing but
				// RouteItemInfo objects.
				return this.compareCount((RouteItemInfo)another);
			}
		}
		
		ArrayList<RouteItemInfo> popularities = new ArrayList<RouteItemInfo>(); 
					
		if (list != null) {
			for (Station order : list) {
				
				// Every Station in the list, and its address list, must be non-null. Nothing in
				// this method catches an exception, so a null would propagate to the caller.
				ArrayList<AddressItem> addresses = order.getAddresses();
				if (!addresses.isEmpty()) {
					for (AddressItem address : addresses) {
						boolean existed = false;
						// The scan continues after a match. Still, a new entry is created only
						// when no existing entry matched, so each distinct address keeps a single
						// counter.
						for (RouteItemInfo popularity : popularities) {
							if (popularity.getAddress().equals(address)) {
								popularity.addVisit(address);
								existed = true;
							}
						}
						if (!existed) {
							popularities.add(new RouteItemInfo(address));
						}
					}
				}
			}
		}
		// Collections.sort is stable, so addresses with equal counts keep the order in which they
		// were first seen. For example, if A occurs 3 times, B once and C 3 times, the result is
		// A, C, B.
		Collections.sort(popularities);
		ArrayList<AddressItem> sorted = new ArrayList<AddressItem>();
		for (RouteItemInfo item : popularities) {
			sorted.add(item.getAddress());
		}
		return sorted;
	}
	
	/**
	 * Writes three lines to "account_v2": tel_pref, login and password. A null account writes
	 * nothing and leaves any existing file unchanged.
	 */
	static void saveAccount(Context context, Driver account) {
		try {
			if (account != null) {
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput("account_v2", Context.MODE_PRIVATE)));
				try {
					// A null or empty code is written as "tel_pref=" with an empty value, which
					// loadAccount reads back as an empty string.
					writer.write(!TextUtils.isEmpty(account.getCode()) ? ("tel_pref=" + account.getCode()) : "tel_pref=");
					writer.newLine();
					// A null login or password is written as the text "null", and loadAccount
					// reads it back as that string.
					writer.write("login=" + account.getLogin());
					writer.newLine();
					writer.write("password=" + account.getPassword());
					writer.newLine();
				} catch(Exception e) { }
				finally {
					writer.close();				
				}
			}
		} catch(Exception e) { }
	}

	/**
	 * Writes one "|"-joined line that loadCredentials parses. The keys login/password/name must
	 * match that reader. A value containing "|" would split into extra
	 * fields on load.
	 */
	static void saveContact(Context context, String cityId, Contact contact) {
		try {
			if (contact != null) {
				// The file is per city, and loadCredentials reads the same "<cityId>_cc_v1" name.
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(cityId + "_cc_v1", Context.MODE_PRIVATE)));
				try {
					writer.write("login=" + contact.getLogin());
					writer.write("|");
					writer.write("password=" + contact.getPassword());
					writer.write("|");
					writer.write("name=" + contact.getName());
					// Only one line is written, and loadCredentials reads only the first line.
					writer.newLine();
				} catch(Exception e) { }
				finally {
					writer.close();				
				}
			}
		} catch(Exception e) { }
	}

	/**
	 * Stores the title and phone as two key=value lines. If either one is null or empty, the file
	 * is deleted instead, so loadLastCityPhone then returns a pair of nulls.
	 */
	public static void saveLastCityPhone(Context context, String title, String phone) {
		if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(phone)) {
			try {
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput("last_city_phone_v1", Context.MODE_PRIVATE)));
				try {
					writer.write("title=" + title);
					writer.newLine();
					writer.write("phone=" + phone);
					writer.newLine();
				} catch(Exception e) { }
				finally {
					writer.close();				
				}
			} catch(Exception e) { }
		}
		else {
			// This sits outside any try block, and it is also the path taken when the file does
			// not exist.
			context.deleteFile("last_city_phone_v1");
		}
	}

	/**
	 * Overwrites the whole history for the city. Each order line is followed directly by its route
	 * lines, which loadHistory needs to attach routes to the right order.
	 */
	static void saveHistory(Context context, String cityId, ArrayList<Station> history) {
		// An empty cityId or a null list writes nothing, which leaves the previous history file in
		// place.
		if (!TextUtils.isEmpty(cityId) && history != null) {
			try {
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(cityId + "_history_v1", Context.MODE_PRIVATE)));
				try {
					for (Station order : history) {
						// The bare "order" token is what loadHistory checks to tell an order line
						// from a route line.
						writer.write("order");
						writer.write("|");
						writer.write("from=" + order.getFrom());
						writer.write("|");
						writer.write("order_date=" + order.getOrderDate());
						writer.write("|");
						writer.write("done_date=" + order.getDoneDate());
						writer.write("|");
						writer.write("status=" + order.getStatus());
						writer.write("|");
						writer.write("id=" + order.getId());
						writer.write("|");
						writer.write("comment=" + order.getComment());
						writer.write("|");
						// getTo must return a non-null list. An empty list leaves out the "to"
						// field entirely.
						ArrayList<String> lines = order.getTo();
						if (!lines.isEmpty()) {
							// The entries go between "to=[" and "]", separated by "|". For
							// example, the list ["A","B"] is written as "to=[|A|B]".
							writer.write("to=[");
							writer.write("|");
							int count = lines.size();
							for (int i = 0; i < count; i++) {
								writer.write(lines.get(i));
								if (i < count - 1) {
									writer.write("|");
								}
							}							
							writer.write("]");
						}
						writer.newLine();
						ArrayList<AddressItem> addresses = order.getAddresses();
						if (!addresses.isEmpty()) {
							for (AddressItem address : addresses) {
								writer.write("route");
								writer.write("|");
								// Each route line repeats its order's id, and it is written right
								// after that order's line, which is how loadHistory attaches it.
								writer.write("id=" + order.getId());
								writer.write("|");
								// Any kind other than 1, 2 or 3 keeps the default "0".
								String type = "0";
								switch (address.getKind()) {
								case 1: {
									type = "3";
									break;
								}
								case 2: {
									type = "4";
									break;
								}
								case 3: {
									type = "5";
									break;
								}
								}
								writer.write("type=" + type);
								writer.write("|");
								// The object id goes under "o" and the name under "n", matching how
								// loadHistory passes o and n into AddressItem.
								writer.write("o=" + address.getObjectId());
								writer.write("|");
								writer.write("n=" + address.getName());
								writer.write("|");
								writer.write("h=" + address.getHouse());
								writer.write("|");
								writer.write("e=" + address.getEntrance());
								writer.newLine();
							}
						}
					}
				} catch(Exception e) { }
				finally {
					writer.close();				
				}
			} catch(Exception e) { }
		}
	}

	/**
	 * Writes one line per service class, repeating all of the city's fields on every line.
	 * loadCities regroups the lines by town_id. A city with a null tariff list writes nothing and
	 * is lost on reload.
	 */
	static void saveCities(Context context, ArrayList<Route> cities) {
		try {
			if (cities != null) {
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput("cities_v2", Context.MODE_PRIVATE)));
				try {
					for (Route city : cities) {
						ArrayList<Order> serviceClasses = city.getTariffs();
						if (serviceClasses != null) {
	    					for (Order serviceClass : serviceClasses) {
	    						// The city-level fields are written again for every tariff. That
	    						// lets each line stand alone, and loadCities merges the lines back
	    						// into one Route per town_id.
	    						writer.write("town_id=" + city.getId());
	    						writer.write("|");
	    						writer.write("title=" + city.getTitle());
	    						writer.write("|");
	    						writer.write("url=" + city.getUrl());
	    						writer.write("|");
	    						writer.write("telpref=" + city.getPhonePrefix());
	    						writer.write("|");
	    						writer.write("tellen=" + city.getPhoneLength());
	    						writer.write("|");
	    						writer.write("money=" + city.getCurrency());
	    						writer.write("|");
	    						writer.write("lat=" + city.getLatitude());
	    						writer.write("|");
	    						writer.write("lon=" + city.getLongitude());
	    						writer.write("|");
	    						writer.write("zoom=" + city.getZoom());
	    						writer.write("|");
	    						writer.write("map_type=" + city.getMapProvider());
	    						writer.write("|");
	    						writer.write("id=" + serviceClass.getId());
	    						writer.write("|");
	    						// Booleans are stored as "1" or "0". loadCities treats only an
	    						// exact "1" as true.
	    						writer.write("main=" + (serviceClass.isMain() ? "1" : "0"));
	    						writer.write("|");
	    						writer.write("name=" + serviceClass.getTitle());
	    						writer.write("|");
	    						writer.write("vip=" + (serviceClass.isVip() ? "1" : "0"));
	    						writer.write("|");
	    						writer.write("corp=" + (serviceClass.hasCorpCard() ? "1" : "0"));
	    						writer.write("|");
	    						writer.write("hour=" + (serviceClass.hasOnHour() ? "1" : "0"));
	    						writer.write("|");
	    						writer.write("predv=" + (serviceClass.hasPreorder() ? "1" : "0"));
	    						writer.write("|");
	    						writer.write("driver=" + serviceClass.getDriver());
	    						writer.write("|");
	    						writer.write("oper=" + serviceClass.getOperatorPhone());
	    						writer.write("|");
	    						writer.write("sms=" + serviceClass.getSms());
	    						writer.write("|");
	    						writer.write("tax=" + (serviceClass.isTaxometer() ? "1" : "0"));
	    						writer.write("|");
	    						writer.write("child_seat=" + (serviceClass.hasChild() ? "1" : "0"));
	    						writer.write("|");
	    						writer.write("animal=" + (serviceClass.hasAnimal() ? "1" : "0"));
	    						writer.write("|");
	    						writer.write("no_smoke=" + (serviceClass.hasNoSmoke() ? "1" : "0"));
	    						writer.write("|");
	    						writer.write("have_luggage=" + (serviceClass.hasLuggage() ? "1" : "0"));
	    						writer.write("|");
	    						writer.write("use_table=" + (serviceClass.hasUseTable() ? "1" : "0"));
	    						writer.write("|");
	    						writer.write("foreigner=" + (serviceClass.hasForeigner() ? "1" : "0"));
	    						writer.write("|");
	    						// The value from getDurationMinutes is stored under
	    						// max_time_for_preorder, and loadCities reads it back through
	    						// parseWaitMinutes.
	    						writer.write("max_time_for_preorder=" + serviceClass.getDurationMinutes());
	    						writer.write("|");
	    						writer.write("max_days_for_predv=" + serviceClass.getPreorderDays());
	    						writer.write("|");
	    						writer.write("min_tu=" + serviceClass.getMinTimeUnit());
	    						writer.write("|");
	    						writer.write("need_surrender=" + (serviceClass.hasNeedChange() ? "1" : "0"));
	    						writer.write("|");
	    						writer.write("has_card_payment=" + (serviceClass.hasCard() ? "1" : "0"));
	    						writer.write("|");
	    						// The trailing "|" leaves nothing after it, so the reader's
	    						// pattern finds no empty piece there.
	    						writer.newLine();
	    					}
						}
					}
				} catch(Exception e) { }
				finally {
					writer.close();				
				}
			}
		} catch(Exception e) { }
	}

	/**
	 * Reads key=value lines from "account_v2". Unknown keys are ignored, and when a key appears on
	 * more than one line the last value wins. A missing file yields an empty Driver.
	 */
	static Driver loadAccount(Context context) {
		Driver account = new Driver();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("account_v2")));
			try {
				while (true) {
					String line = reader.readLine();
					if (line == null) break;
					
					try {
						// The limit of 2 keeps any "=" inside the value, so a password containing
						// "=" survives the round trip.
						String[] keyValue = line.split("=", 2);
						if (keyValue.length == 2) {
							String key = keyValue[0].trim().toLowerCase();
							String value = keyValue[1].trim();
							if (key.equals("login")) {
								account.setLogin(value);
							}
							else if (key.equals("password")) {
								account.setPassword(value);
							}
							else if (key.equals("tel_pref")) {
								// Stored text "null" becomes an empty code. Login and password get
								// no such mapping.
								if (value.equals("null")) value = "";
								account.setCode(value);
							}
						}
					} catch(Exception e) { }
				}
			} catch(Exception e) { }
			finally {
				reader.close();				
			}
		} catch(Exception e) { }
		return account;
	}

	/**
	 * Each line becomes one Favorite. HashMap.get returns null for a missing key, and the
	 * resulting NullPointerException drops the line, so every one of the eight keys must be
	 * present.
	 */
	static ArrayList<Favorite> loadFavorites(Context context, String cityId) {
		ArrayList<Favorite> result = new ArrayList<Favorite>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(cityId + "_favorites_v2")));
			try {
				while (true) {
					String line = reader.readLine();
					if (line == null) break;
					
					try {
				    	HashMap<String, ParameterValue> parsedParameters = ParameterParser.parseToMap(line);
				    	String id = (String)parsedParameters.get("id").getRawValue();
				    	String title = (String)parsedParameters.get("title").getRawValue();
				    	String objectId = (String)parsedParameters.get("o").getRawValue();
						String typeStr = (String)parsedParameters.get("type").getRawValue();
						String name = (String)parsedParameters.get("n").getRawValue();
						String house = (String)parsedParameters.get("h").getRawValue();
						String entrance = (String)parsedParameters.get("e").getRawValue();
						String comment = (String)parsedParameters.get("cm").getRawValue();
				    	// A non-numeric type throws NumberFormatException, which drops only this
				    	// line.
				    	int type = Integer.parseInt(typeStr);
						// The constructor takes its arguments in a different order from the file's
						// fields: type, id, object id, name, house, entrance, title, comment.
						result.add(new Favorite(type, id, objectId, name, house, entrance, title, comment));
					} catch(Exception e) { }
				}
			} catch(Exception e) { }
			finally {
				reader.close();				
			}
		} catch(Exception e) { }
		return result;
	}

	/**
	 * Writes one line per favorite, using the keys loadFavorites requires. An empty cityId or a
	 * null list writes nothing, which leaves the previous file untouched.
	 */
	static void saveFavorites(Context context, String cityId, ArrayList<Favorite> favorites) {
		if (!TextUtils.isEmpty(cityId) && favorites != null) {
			try {
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(cityId + "_favorites_v2", Context.MODE_PRIVATE)));
				try {
					for (Favorite favorite : favorites) {
						writer.write("id=" + favorite.getItemId());
						writer.write("|");
						writer.write("title=" + favorite.getTitle());
						writer.write("|");
						writer.write("o=" + favorite.getObjectId());
						writer.write("|");
						writer.write("type=" + favorite.getAddressType());
						writer.write("|");
						writer.write("n=" + favorite.getName());
						writer.write("|");
						writer.write("h=" + favorite.getHouse());
						writer.write("|");
						writer.write("e=" + favorite.getEntrance());
						writer.write("|");
						writer.write("cm=" + favorite.getComment());
						writer.newLine();
					}
				} catch(Exception e) { }
				finally {
					writer.close();				
				}
			} catch(Exception e) { }
		}
	}

	/**
	 * Writes each card's number under "mask" together with its type. loadCards reads those same
	 * two keys.
	 */
	static void saveCards(Context context, ArrayList<CardInfo> list) {
		try {
			if (list != null) {
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput("cards_v1", Context.MODE_PRIVATE)));
				try {
	    			for (CardInfo item : list) {
						writer.write("mask=" + item.getNumber());
						writer.write("|");
						writer.write("type=" + item.getType());
						writer.newLine();
	    			}
				} catch(Exception e) { }
				finally {
					writer.close();				
				}
			}
		} catch(Exception e) { }
	}

	/**
	 * Returns null when the file is missing or empty, or when its first line is not a
	 * "current_city_id" entry. Only the first line is read.
	 */
	static String loadCurrentCityId(Context context) {
		String result = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("current_city_v1")));
			try {
				String line = reader.readLine();
				if (!TextUtils.isEmpty(line)) {
					String[] keyValue = line.split("=", 2);
					if (keyValue.length == 2) {
						String key = keyValue[0].trim().toLowerCase();
						String value = keyValue[1].trim();
						if (key.equals("current_city_id")) {
							result = value;
						}
					}
				}
			} catch(Exception e) { }
			finally {
				reader.close();				
			}
		} catch(Exception e) { }
		return result;
	}

	/**
	 * An empty or null id is ignored, so the previously saved city id stays in place.
	 */
	static void saveCurrentCityId(Context context, String cityId) {
		if (!TextUtils.isEmpty(cityId)) {
			try {
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput("current_city_v1", Context.MODE_PRIVATE)));
				try {
					writer.write("current_city_id=" + cityId);
					writer.newLine();
				} catch(Exception e) { }
				finally {
					writer.close();				
				}
			} catch(Exception e) { }
		}
	}

	/**
	 * Saves the address list for the city. The object id is written under "id" and the kind is written
	 * as its raw number, unlike the type remapping saveHistory uses.
	 */
	static void saveAddressHistory(Context context, String cityId, ArrayList<AddressItem> addresses) {
		if (!TextUtils.isEmpty(cityId) && addresses != null) {
			try {
				// Uses the per-city "_lasts_v1" file, which loadAddressHistory reads.
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(cityId + "_lasts_v1", Context.MODE_PRIVATE)));
				try {
					for (AddressItem item : addresses) {
						writer.write("id=" + item.getObjectId());
						writer.write("|");
						writer.write("type=" + item.getKind());
						writer.write("|");
						writer.write("n=" + item.getName());
						writer.write("|");
						writer.write("h=" + item.getHouse());
						writer.write("|");
						writer.write("e=" + item.getEntrance());
						writer.newLine();
					}
				} catch(Exception e) { }
				finally {
					writer.close();				
				}
			} catch(Exception e) { }
		}
	}

	/**
	 * The counterpart of saveContact: the keys login, password and name fill the same fields. A
	 * missing file returns an empty Contact.
	 */
	static Contact loadCredentials(Context context, String cityId) {
		Contact credentials = new Contact();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(cityId + "_cc_v1")));
			try {
				// Only the first line is read, matching the single line saveContact writes.
				String line = reader.readLine();
				if (line != null) {
					Pattern pattern = Pattern.compile("([^\\|]+)");
					Matcher matcher = pattern.matcher(line);
					while (matcher.find())
					{
						String[] keyValue = matcher.group(1).split("=", 2);
						if (keyValue.length == 2) {
							try {
								String key = keyValue[0].trim().toLowerCase();
								String value = keyValue[1].trim();
								if (key.equals("login")) {
									credentials.setLogin(value);
								}
								else if (key.equals("password")) {
									credentials.setPassword(value);
								}
								else if (key.equals("name")) {
									credentials.setName(value);
								}
							} catch(Exception e) { }
						}
					}
				}
			} catch(Exception e) { }
			finally {
				reader.close();				
			}
		} catch(Exception e) { }
		return credentials;
	}

	/**
	 * Rebuilds the city list from "cities_v2". Each line carries one tariff plus its city's
	 * fields, and lines with the same town_id, compared without regard to case, are merged into
	 * one Route holding all of their tariffs.
	 */
	static ArrayList<Route> loadCities(Context context) {
		ArrayList<Route> cities = new ArrayList<Route>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("cities_v2")));
			try {
				while (true) {
					String line = reader.readLine();
					if (line == null) break;
					
					try {
						// A fresh Route and Order are built for every line. When a city with the
						// same id already exists, only the Order is kept, so that city's fields
						// come from its first line.
						Route city = new Route();
						Order serviceClass = new Order();
						Pattern pattern = Pattern.compile("([^\\|]+)");
						Matcher matcher = pattern.matcher(line);
						while (matcher.find()) {
							String[] keyValue = matcher.group(1).split("=", 2);
							if (keyValue.length == 2) {
								try {
									String key = keyValue[0].trim().toLowerCase();
									String value = keyValue[1].trim();
									if (key.equals("town_id")) {
										// The id is lowercased here, and the lookup below compares
										// ids ignoring case as well.
										city.setId(value.toLowerCase());
									}
									else if (key.equals("title")) {
										city.setTitle(value);
									}
									else if (key.equals("url")) {
										city.setUrl(value);
									}
									else if (key.equals("telpref")) {
										city.setPhonePrefix(value);
									}
									else if (key.equals("tellen")) {
										// Each key is handled in its own try, so a non-numeric
										// tellen skips only that field and the rest of the line
										// still loads.
										city.setPhoneLength(Integer.parseInt(value));
									}
		    						else if (key.equals("money")) {
		    							city.setCurrency(value);
		    						}
		    						else if (key.equals("lat")) {
		    							city.setLatitude(value);
		    						}
		    						else if (key.equals("lon")) {
		    							city.setLongitude(value);
		    						}
		    						else if (key.equals("zoom")) {
		    							city.setZoom(value);
		    						}
		    						else if (key.equals("map_type")) {
		    							city.setMapProvider(value);
		    						}
		    						
		    						else if (key.equalsIgnoreCase("id")) {
		    							// As with tellen, a non-numeric id leaves the Order's id
		    							// unset without dropping the tariff.
		    							serviceClass.setId(Integer.parseInt(value));
									}
									else if (key.equalsIgnoreCase("main")) {
			    						serviceClass.setMain(value.equals("1"));
									}
									else if (key.equalsIgnoreCase("name")) {
		    							serviceClass.setTitle(value);
									}
									else if (key.equalsIgnoreCase("vip")) {
		    							serviceClass.setVip(value.equals("1"));
									}
									else if (key.equalsIgnoreCase("corp")) {
		    							serviceClass.setCorpCard(value.equals("1"));
									}
									else if (key.equalsIgnoreCase("hour")) {
		    							serviceClass.setOnHour(value.equals("1"));
									}
									else if (key.equalsIgnoreCase("predv")) {
		    							serviceClass.setPreorder(value.equals("1"));
									}
									else if (key.equalsIgnoreCase("driver")) {
		    							serviceClass.setDriver(value);
									}
									else if (key.equalsIgnoreCase("oper")) {
		    							serviceClass.setOperatorPhone(value);
									}
									else if (key.equalsIgnoreCase("sms")) {
		    							serviceClass.setSms(value);
									}
									else if (key.equalsIgnoreCase("tax")) {
		    							serviceClass.setTaxometer(value.equals("1"));
									}
									else if (key.equalsIgnoreCase("child_seat")) {
		    							serviceClass.setChild(value.equals("1"));
									}
									else if (key.equalsIgnoreCase("animal")) {
		    							serviceClass.setAnimal(value.equals("1"));
									}
									else if (key.equalsIgnoreCase("use_table")) {
		    							serviceClass.setUseTable(value.equals("1"));
									}
									else if (key.equalsIgnoreCase("no_smoke")) {
		    							serviceClass.setNoSmoke(value.equals("1"));
									}
									else if (key.equalsIgnoreCase("foreigner")) {
		    							serviceClass.setForeigner(value.equals("1"));
									}
									else if (key.equalsIgnoreCase("has_terminal")) {
										// ignored
									}
									else if (key.equalsIgnoreCase("fast")) {
										// ignored
									}
									else if (key.equalsIgnoreCase("receipt")) {
										// ignored
									}
									else if (key.equalsIgnoreCase("have_luggage")) {
		    							serviceClass.setLuggage(value.equals("1"));
									}
									else if (key.equalsIgnoreCase("have_choice_car")) {
										// ignored
									}
									else if (key.equalsIgnoreCase("max_time_for_preorder")) {
		    							// This reads back the value saveCities stores from
		    							// getDurationMinutes.
		    							serviceClass.parseWaitMinutes(value);
									}
									else if (key.equalsIgnoreCase("max_days_for_predv")) {
		    							serviceClass.parsePreorderDays(value);
									}
									else if (key.equalsIgnoreCase("min_tu")) {
		    							serviceClass.parseMinTimeUnit(value);
									}
									else if (key.equalsIgnoreCase("need_surrender")) {
		    							serviceClass.setNeedChange(value.equals("1"));
									}
									else if (key.equalsIgnoreCase("has_card_payment")) {
		    							serviceClass.setCard(value.equals("1"));
									}
								} catch(Exception e) { }
							}
						}
						// A line without a non-empty town_id is dropped, tariff and all.
						String cityId = city.getId();
						if (!TextUtils.isEmpty(cityId)) {
							Route foundCity = null;
							for (Route c : cities) {
								// c.getId() cannot be null here, since only cities with a
								// non-empty id are added. For example, the lines "town_id=a|id=1"
								// and "town_id=A|id=2" produce one Route "a" with tariffs 1 and 2.
								if (c.getId().equalsIgnoreCase(cityId)) {
									foundCity = c;
									break;
								}
							}
							if (foundCity != null) {
								foundCity.addTariff(serviceClass);
							}
							else {
								city.addTariff(serviceClass);
								cities.add(city);								
							}
						}
					} catch(Exception e) { }
				}
			} catch(Exception e) { }
			finally {
				reader.close();				
			}
		} catch(Exception e) { }
		return cities;
	}
	
	/**
	 * Inverse of saveAddressHistory. The stored kind number is used as it is, and a line missing
	 * any key or with a non-numeric type is skipped.
	 */
	static ArrayList<AddressItem> loadAddressHistory(Context context, String cityId) {
		ArrayList<AddressItem> result = new ArrayList<AddressItem>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(cityId + "_lasts_v1")));
			try {
				while (true) {
					String line = reader.readLine();
					if (line == null) break;
					
					try {
				    	HashMap<String, ParameterValue> parsedParameters = ParameterParser.parseToMap(line);
				    	String objectId = (String)parsedParameters.get("id").getRawValue();
						String typeStr = (String)parsedParameters.get("type").getRawValue();
						String name = (String)parsedParameters.get("n").getRawValue();
						String house = (String)parsedParameters.get("h").getRawValue();
						String entrance = (String)parsedParameters.get("e").getRawValue();
				    	// The stored number becomes the kind directly. A non-numeric value throws
				    	// and skips the line.
				    	int type = Integer.parseInt(typeStr);
						result.add(new AddressItem(type, objectId, name, house, entrance));
					} catch(Exception e) { }
				}
			} catch(Exception e) { }
			finally {
				reader.close();				
			}
		} catch(Exception e) { }
		return result;
	}

	/**
	 * Removes both the current and the legacy account files. Afterwards loadAccount and
	 * loadLegacyAccount each return an empty Driver.
	 */
	static void deleteAccountFiles(Context context) {
		try {
			context.deleteFile("account_v2");
			context.deleteFile("account_v1");
		} catch(Exception e) { }
	}
	
	/**
	 * Each line needs both a "mask" and a "type" key. If either is missing, the
	 * NullPointerException drops that line.
	 */
	static ArrayList<CardInfo> loadCards(Context context) {
		ArrayList<CardInfo> result = new ArrayList<CardInfo>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("cards_v1")));
			try {
				while (true) {
					String line = reader.readLine();
					if (line == null) break;
					
					try {
				    	HashMap<String, ParameterValue> parsedParameters = ParameterParser.parseToMap(line);
				    	String mask = (String)parsedParameters.get("mask").getRawValue();
						String type = (String)parsedParameters.get("type").getRawValue();
						result.add(new CardInfo(mask, type));
					} catch(Exception e) { }
				}
			} catch(Exception e) { }
			finally {
				reader.close();				
			}
		} catch(Exception e) { }
		return result;
	}

	/**
	 * Returns a Pair every time, never null. Its members are null when the file is missing or
	 * lacks that key, and a later line with the same key overwrites an earlier one.
	 */
	public static Pair<String, String> loadLastCityPhone(Context context) {
		String title = null;
		String phone = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("last_city_phone_v1")));
			try {
				while (true) {
					String line = reader.readLine();
					if (line == null) break;
					
					// There is no per-line try here, so an exception stops the loop, but values
					// read before it are kept. A line with no "=" is skipped.
					String[] keyValue = line.split("=", 2);
					if (keyValue.length == 2) {
						String key = keyValue[0].trim().toLowerCase();
						String value = keyValue[1].trim();
						if (key.equals("title")) {
							title = value;
						}
						else if (key.equals("phone")) {
							phone = value;
						}
					}
				}
			} catch(Exception e) { }
			finally {
				reader.close();				
			}
		} catch(Exception e) { }
		return new Pair<String, String>(title, phone);
	}
}
