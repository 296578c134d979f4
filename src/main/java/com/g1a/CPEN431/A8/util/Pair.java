package com.g1a.CPEN431.A8.util;

/**
 * Two values held together, such as a node's address and port.
 */
public class Pair<A, B> {
    public A first;
    public B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
