/*
 * Stand-in for the Box SDK's handle on a running transfer (com.box.androidlib), which is not
 * served: cancel() stops the transfer at its next block.
 */
package com.box.androidlib.Utils;

public interface Cancelable {

	boolean cancel();
}
