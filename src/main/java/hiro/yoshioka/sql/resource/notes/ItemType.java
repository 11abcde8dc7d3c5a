/*
 * Lists item kinds, each tied to an integer id, and turns them into java.sql.Types codes so a
 * column can report an SQL type; constants are found by id through parse or by case-insensitive
 * name through parseByName.
 */
package hiro.yoshioka.sql.resource.notes;

import java.sql.Types;

public enum ItemType {

	ERRORITEM(256),
	UNAVAILABLE(512),

	TEXT(1280),
	NUMBERS(768),
	DATETIMES(1024),
	NAMES(1074),
	READERS(1075),
	AUTHORS(1076),
	RICHTEXT(1),

	USERID(1792),
	FORMULA(1536),
	COLLATION(2),
	NOTEREFS(4),
	NOTELINKS(7),
	ATTACHMENT(1084),
	OTHEROBJECT(1085),
	UNKNOWN(0),
	ICON(6),
	SIGNATURE(8),
	USERDATA(14),
	EMBEDDEDOBJECT(1090),
	QUERYCD(15),
	ACTIONCD(16),
	ASSISTANTINFO(17),
	VIEWMAPDATA(18),
	VIEWMAPLAYOUT(19),
	LSOBJECT(20),
	HTML(21),
	MIME_PART(25),

	RFC822TEXT(1282),

	/**
	 * These three share one id, so parse(88888888) always returns datetime, the first declared;
	 * number and keyword are reachable only through parseByName.
	 */
	datetime(88888888),
	number(88888888),
	keyword(88888888),

	UNKOWN(-99999999);



	private int typeId;

	private ItemType(int typeId) {
		this.typeId = typeId;
	}

	/**
	 * Scans in declaration order; an id with no match, such as 999, yields UNKNOWN (id 0), while
	 * parseByName falls back to UNKOWN instead.
	 */
	public  static ItemType parse(int typeId) {
		for (ItemType target : values()) {
			if(target.typeId == typeId) return target;
		}
		return UNKNOWN;
	}

	public int getTypeId() {
		return typeId;
	}

	public int getSQLTypes() {
		return getSQLTypes(this);
	}

	private int getSQLTypes(ItemType type) {
		switch(type){
		case DATETIMES:
			return Types.TIMESTAMP;
		case AUTHORS:
		case COLLATION:
		case ACTIONCD:
		case ASSISTANTINFO:
			return Types.VARCHAR;	// string
		case ATTACHMENT:
			return Types.VARCHAR;
		default:
			return Types.VARCHAR;
		}
	}

	public static ItemType parseByName(String name) {
		for (ItemType type : values()) {
			if(type.name().equalsIgnoreCase(name)) return type;
		}
		return UNKOWN;
	}
}
