/*
 * Pairs a numeric id with a display string. toString renders id 7 with "Red" as "7) Red". The
 * no-argument constructor leaves the id at 0 and the value null.
 */
package org.priratra.hdms.reconcile.field;

public class Id_Value {
	private long _id;
	private String _value;

	public Id_Value(long id, String value) {
		init(id, value);
	}
	public Id_Value() {}
	private void init(long id, String value) {
		_id = id;
		_value = value;
	}

	public String toString() {
	// id -100 marks an entry shown by its value only
	if (-100L == _id)
		return _value;
	return new StringBuffer().append(_id).append(") ").append(_value).toString();
}
	public String getDisplayVal() {
	return _value;
}

public long getId() {
	return _id;
}

}
