/* Stand-in for the maker's com.mob.tools.network.KVPair (outside code, not fetched): a name and its value. */
package com.mob.tools.network;

public class KVPair<T> {
	public final String name;
	public final T value;

	public KVPair(String name, T value) {
		this.name = name;
		this.value = value;
	}

	public String toString() {
		return name + " = " + value;
	}
}
