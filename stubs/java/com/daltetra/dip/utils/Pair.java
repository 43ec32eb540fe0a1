// Stand-in for the platform's Pair: two public fields.
package com.daltetra.dip.utils;

public class Pair<A, B> {
    public A first;
    public B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
