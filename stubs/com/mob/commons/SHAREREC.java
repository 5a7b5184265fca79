/* Stand-in for the maker's com.mob.commons.SHAREREC (outside code, not fetched): the marker of this product, handed to DeviceAuthorizer. */
package com.mob.commons;

public class SHAREREC {
}
