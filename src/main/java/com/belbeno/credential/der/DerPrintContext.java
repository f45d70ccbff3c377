/*
 * Tracks nesting depth during printing so each element line can be indented two spaces per
 * enclosing container.
 */
package com.belbeno.credential.der;

import java.io.PrintStream;

public class DerPrintContext {
    public void enteringContainer() {
        m_indentLevel++;
    }

    public void leavingContainer() {
        // Each leave must follow an enter; leaving at depth zero throws instead of letting the
        // depth go negative.
        if (m_indentLevel == 0) {
            throw new IllegalStateException("Too many calls to leavingContainer!!");
        }

        m_indentLevel--;
    }

    public int getContainmentLevel() {
        return m_indentLevel;
    }

    public void printIndent(PrintStream out) {
        for(int i = 0; i < m_indentLevel; i++) {
            out.print("  ");
        }
    }

    private int m_indentLevel=0;
}
