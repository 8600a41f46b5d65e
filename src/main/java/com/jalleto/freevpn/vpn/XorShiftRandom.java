/*
 * A Random whose next() shifts and xors the stored seed (by 21, 35 and 4) on each call and returns
 * the low nbits bits.
 */
package com.jalleto.freevpn.vpn;

import java.util.Random;

public class XorShiftRandom extends Random {
    private long seed;
    public XorShiftRandom(long seed) {
        this.seed = seed;
    }
    @Override
    protected int next(int nbits) {
        long x = this.seed;
        x ^= (x << 21);
        x ^= (x >>> 35);
        x ^= (x << 4);
        this.seed = x;
        x &= ((1L << nbits) -1);
        return (int) x;
    }
}
