/* Stand-in for the maker's com.mob.tools.network.OnReadListener (outside code, not fetched): told how many bytes of a body have gone. */
package com.mob.tools.network;

import java.io.IOException;

public interface OnReadListener {
	void onRead(long count) throws IOException;
}
