/*
 * Computes the standard CRC-32 (reflected polynomial 0xEDB88320) of a byte range, building its
 * 256-entry lookup table on first use.
 */
package com.brilalix.mapengine;

public class Crc32 {

    private static long[] crcTable = new long[256];

    private static boolean tableReady = false;

    private static void buildTable() {
        long temp;
        for (int i=0; i<256; i++) {
            temp = i;
            for (int j=0; j<8; j++) {
                if ((1&temp)!=0L)
                    temp = (temp>>1)^0xedb88320L;
                else
                    temp>>=1;
            }
            crcTable[i]=temp;
        }
        tableReady = true;
    }

    private static long updateCrc(long oldCrc, byte[] b, int off, int len) {

        if (!tableReady) buildTable();

        long crc = oldCrc;
        for (int n=off; n<off+len; n++) {
            crc = crcTable[(int)((crc^b[n])&0xffL)]^(crc>>8);
        }
        return crc;
    }

    public static int checksum(byte[] b, int offset, int length) {

        // The register starts at all ones and the result is inverted, so an empty range returns 0.
        return (int) (updateCrc(0xffffffffL, b, offset, length)^0xffffffffL);
    }

}
