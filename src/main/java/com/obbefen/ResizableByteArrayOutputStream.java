/*
 * Byte output stream whose resize method sets the count of valid bytes directly.
 */
package com.obbefen;

import java.io.ByteArrayOutputStream;

class ResizableByteArrayOutputStream extends ByteArrayOutputStream {
	public ResizableByteArrayOutputStream() {
		
		
	}
	
	public void resize(int size) {
		count = size;
	}
}
