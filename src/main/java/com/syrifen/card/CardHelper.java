/*
 * Base class for card helpers. It adds static tables shared by every helper: APDU command lists
 * keyed by card code and by an integer slot, an ordered list of card codes used to probe an
 * unknown card, and functions that convert among channel ids, card codes and city codes.
 * CardAdapterImpl calls the abstract methods in a fixed order: prepareCards, optionally
 * setCardTypes, then getReadCommands and checkCardData on the card's reply. After a match it calls
 * getRecordCommands and parseRecords.
 */
package com.syrifen.card;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.application.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CardHelper implements CardService {

	/**
	 * Maps a card code to a map from slot 0 or 1 to a comma-separated command list. "01182420" has
	 * both slots, "01691210" only slot 1, and the others only slot 0.
	 */
	protected static final Map<String, Map<Integer, String>> apduCommands = new HashMap<>();
	private static List<String> cityCodes;

	static {
		Map<Integer, String> places = new HashMap<>(2);
		places.put(0, "00A40000023F00,"
				+ "00B0850003,"
				+ "00A40000028F01,"
				+ "00B0950000,"
				+ "00200000021234,"
				+ "805C000204");
		places.put(1, "00A404000E325041592E5359532E4444463031,"
				+ "00A4040008A000000632010105," + "00B0850023," + "00B095001E,"
				+ "805C000204");

		apduCommands.put("01182420", places);
		// The empty code shares the same inner map object as "01182420", so changes to one show in
		// the other.
		apduCommands.put("", places);

		places = new HashMap<>(2);
		places.put(1, "00B0850027," + "00B095001E," + "805C000204");

		apduCommands.put("01691210", places);

		places = new HashMap<>(2);
		places.put(0, "00A40000023F00,"
				+ "00A4040009A00000000386980701," + "00B095001C,"
				+ "805C000204");

		apduCommands.put("84753100", places);

		places = new HashMap<>(2);
		places.put(0, "00A40000023F00," + "00B0850031,"
				+ "00A4040009A00000000386980701,"
				+ "805C000204");

		apduCommands.put("40003610", places);


		// The list order sets the probe order used by loadCardHelper when no channel id is set.
		cityCodes = new ArrayList<>();
		cityCodes.add("01182420");
		cityCodes.add("01691210");
		cityCodes.add("84753100");
		cityCodes.add("40003610");
	}



	public static String getDefaultCityId() {
		String deftCity = AppConfig.getConfigValue("DefaultCityId");
		if (TextUtils.isEmpty(deftCity)) {
			// Used when the config has no DefaultCityId or an empty one.
			deftCity = "330100";
		}
		return deftCity;
	}

	public static String getChannelId(String id) {
		if (TextUtils.isEmpty(id)) {
			// An empty id resolves through the default city. With no config, "330100" gives
			// CHANNEL_330100, which maps to "84753100".
			id = getChannelForCity(getDefaultCityId());
		}
		if (CardConstants.CHANNEL_220200.equals(id)) {
			return "01182420";
		} else if ("A000000632010105".equals(id)) {
			return "01691210";
		} else if (CardConstants.CHANNEL_330100.equals(id)) {
			return "84753100";
		}
		// Unrecognized ids give "", which loadCardHelper passes to prepareCards unchanged.
		return "unknown_xiamen".equals(id)?"40003610":"";
	}

	public static String getCityCodeOf(String id) {
		if ("01182420".equals(id))
			return "220200";
		if ("01691210".equals(id))
			return "130000";
		if ("84753100".equals(id))
			return "330100";
		// Unknown card codes fall back to the default city id, while getChannelOfCity returns ""
		// for unknown cities.
		return "40003610".equals(id)?"350200":getDefaultCityId();
	}

	public static String getChannelOfCity(String cityCode) {
		if ("220200".equals(cityCode))
			return "01182420";
		if ("130000".equals(cityCode))
			return "01691210";
		if ("330100".equals(cityCode))
			return "84753100";
		return "350200".equals(cityCode)?"40003610":"";
	}

	public static String getChannelForCity(String cityCode) {
		if ("01182420".equals(cityCode) || "220200".equals(cityCode))
			return CardConstants.CHANNEL_220200;
		if ("01691210".equals(cityCode) || "130000".equals(cityCode))
			return "A000000632010105";
		if ("84753100".equals(cityCode) || "330100".equals(cityCode))
			return CardConstants.CHANNEL_330100;
		// Accepts either a card code or a city code, so "84753100" and "330100" both give
		// CHANNEL_330100.
		return ("40003610".equals(cityCode) || "350200".equals(cityCode))?"unknown_xiamen":"";
	}

	public static int getCommandCount() {
		return cityCodes.size();
	}
	
	public static String getCommand(int i) {
		// Returns null past the end instead of throwing.
		return (i < cityCodes.size()) ? cityCodes.get(i) : null;
	}

	public abstract SharedPreferences getSharedPrefs();

	public abstract void prepareCards(int type, String cardMode,
			String channelName, int pref_key);

	public abstract void addCardType(String cardType);
	
	public abstract void setCardTypes(List<String> types);

	public abstract void fillRequest(Map<String, String> map, Class mClass);

	public abstract boolean checkCardData(String paramter, String string);
            
	public abstract CardSession getSession();

	public abstract String getReadCommands();

	public abstract boolean parseRecords(String type, String result);

	public abstract String getRecordCommands();

	public abstract String getCardNo();

	public abstract String getCardId();

	public abstract int getBalance();

	public abstract List<String> getRecords();

	public abstract int getCardMode();
}
