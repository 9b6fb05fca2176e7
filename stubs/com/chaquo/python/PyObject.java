/*
 * Stand-in for Chaquopy's PyObject (see Python in this folder): a Python value held by GraalPy,
 * with only the members the app calls.
 */
package com.chaquo.python;

import org.graalvm.polyglot.Value;

public final class PyObject {
    private final Value value;

    PyObject(Value value) {
        this.value = value;
    }

    /** Calls the attribute key with the arguments; a Python exception surfaces as a RuntimeException. */
    public PyObject callAttr(String key, Object... args) {
        return new PyObject(value.invokeMember(key, args));
    }

    public int toInt() {
        return value.asInt();
    }

    @Override public String toString() {
        return value.isString() ? value.asString() : value.toString();
    }
}
