/*
 * Transforms bytes by XOR with a value combined from four counters; each counter steps modulo its
 * own limit and is seeded from the start offset p0, so applying it twice restores the input.
 */
package emp.hbu.daka;

public class Decode {

    public static void decode(long p0,int cnt,byte[] src,byte[] dst) {
        int m2=251;
        int m3=241;
        int m4=239;
        int m5=233;
        int x2=(int)(97*p0%m2),
            x3=(int)(101*p0%m3),
            x4=(int)(103*p0%m4),
            x5=(int)(107*p0%m5);
        int seed3=x2^x3^x4^x5;
        for (int pos=0;pos<cnt;pos++) {
            dst[pos]=(byte)(src[pos]^seed3);
            x2=(97+x2)%m2;
            x3=(101+x3)%m3;
            x4=(103+x4)%m4;
            x5=(107+x5)%m5;
            seed3=x2^x3^x4^x5;
        }
    }
}
