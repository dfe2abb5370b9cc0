package com.cyvifen.util;

/**
 * A GUID such as "{0a1b2c3d-4e5f-6a7b-8c9d-0e1f2a3b4c5d}", kept in lower case without braces.
 * The all-zero GUID is the null Guid: it prints as "", so an unset ID is sent and stored empty.
 */
public class Guid {

	private static final String NULL_GUID = "00000000-0000-0000-0000-000000000000";
	private final String value;

	/**
	 * Creates the null Guid.
	 */
	public Guid() {
		this(NULL_GUID);
	}

	private Guid(String value) {
		this.value = value;
	}

	/**
	 * Braces and letter case are optional. Null or blank text gives the null Guid.
	 * @throws IllegalArgumentException when the text is not a GUID
	 */
	public static Guid fromString(String guid) throws IllegalArgumentException {
		if (guid == null || guid.trim().length() == 0) return new Guid();

		String s = guid.trim().toLowerCase();
		if (!s.matches("\\{?[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}\\}?"))
			throw new IllegalArgumentException("'" + guid + "' is not a valid GUID");
		return new Guid(s.replace("{", "").replace("}", ""));
	}

	public boolean isNull() {
		return value.equals(NULL_GUID);
	}

	public String toString() {
		return isNull() ? "" : value;
	}

	public boolean equals(Object o) {
		return o instanceof Guid && value.equals(((Guid) o).value);
	}

	public int hashCode() {
		return value.hashCode();
	}
}
