/* Stand-in for the maker's com.mob.tools.network.HttpResponseCallback (outside code, not fetched). */
package com.mob.tools.network;

public interface HttpResponseCallback {
	void onResponse(HttpConnection conn) throws Throwable;
}
