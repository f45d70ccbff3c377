package com.belbeno.credential.cert;

import com.belbeno.lang.Pair;

/**
 * One name=value part of a distinguished name, for example CN=host.
 */
public class X509NamePart extends Pair<String, String> {
    public X509NamePart(String name, String value) {
        super(name, value);
    }

    public String getName() {
        return getA();
    }

    public String getValue() {
        return getB();
    }
}
