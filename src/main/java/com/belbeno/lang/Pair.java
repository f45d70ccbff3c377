package com.belbeno.lang;

/**
 * An immutable pair of two values.
 */
public class Pair<A, B> {
    public Pair(A a, B b) {
        m_a = a;
        m_b = b;
    }

    public A getA() {
        return m_a;
    }

    public B getB() {
        return m_b;
    }

    private final A m_a;
    private final B m_b;
}
