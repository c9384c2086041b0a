/*
 * Holds a stream's bytes in memory so they can be re-read. The stream constructor copies the input
 * into the inherited buffer in 4096-byte chunks, and the array constructor keeps the given array.
 * toInputStream reads whichever of the two was used.
 */
package com.brilalix.mapengine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ByteStreamBuffer extends ByteArrayOutputStream {

	private byte[] bytes;

	public ByteStreamBuffer(InputStream inputStream) {
		
		bytes = null;
		
		int bytesRead;
		byte[] bytesIn = new byte[4096];
		
		reset();
		
		try {
			
			while ((bytesRead = inputStream.read(bytesIn, 0, 4096)) != -1) {
			    write(bytesIn, 0, bytesRead);
			}
		}
		catch (Exception e) {
		}

	}

	public ByteStreamBuffer(byte[] byteArray) {
		
		bytes = byteArray;
	}

	public InputStream toInputStream() {
		if(bytes != null)
			return new ByteArrayInputStream(bytes);
		else
			return new ByteArrayInputStream(buf, 0, count);
	}


}
