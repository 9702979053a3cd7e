/*
 * Holds one archive entry's name for listing, plus static helpers that read fixed-width fields
 * from a byte header: an octal number and a NUL-terminated string.
 */
package com.obveren.junzip;

public class ArchiveEntry {
	String name;
	ArchiveEntry(FileExtractor fExtractor , String flag, String absoluteName){
		this.name=absoluteName;
	}
	private ArchiveEntry(){}
	/**
	 * Skips leading spaces and '0's, stops at a NUL or at a space after the digits, and throws on
	 * any other non-octal byte; e.g. ' 0644' followed by NUL gives 6*64 + 4*8 + 4 = 420.
	 */
	public static long parseOctal(byte[] header, int offset, int length) {
		long result = 0;
		boolean stillPadding = true;

		int end = offset + length;
		for (int i = offset; i < end; ++i) {
			byte b = header[i];
			if (b == 0)
				break;

			if (b == ' ' || b == '0') {
				if (stillPadding)
					continue;
				else if (b == ' ')
					break;
			}

			stillPadding = false;

			if (b < '0' || b > '7')
				throw new IllegalArgumentException(
						"Invalid octal digit at position " + i + " in '"
								+ new String(header, offset, length) + "'");

			result = (result << 3) + (b - '0');
		}

		return result;
	}
	 
	 public static String readString(byte[] header, int offset, int length) {
	      StringBuffer result = new StringBuffer(length);

	      int end = offset + length;
	      for (int i = offset; i < end; ++i) {
	         if (header[i] == 0)
	            break;
	         result.append((char) header[i]);
	      }

	      return result.toString();
	   }

	}
