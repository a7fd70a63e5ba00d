/*
 * Keeps the type codes a field allows as an immutable list and writes or reads them as one
 * bracketed list of strings on the core list streams. Equality and hashing follow the list, so the
 * order of codes matters.
 */
package com._1c.dmf.v8.converters.common;

import com._1c.v8.core.streams.api.IListInStream;
import com._1c.v8.core.streams.api.IListOutStream;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The types a field allows, as a list of type codes.
 */
public final class TypeDomainPattern {

    private final List<String> types;

    public TypeDomainPattern(final List<String> types) {
        // Copying keeps later changes to the caller's list from reaching the pattern;
        // ImmutableList.copyOf rejects null elements.
        this.types = ImmutableList.copyOf(types);
    }

    /**
     * Writes the pattern as one list of its type codes.
     */
    public void serialize(final IListOutStream out) {
        out.putBeginOfList();
        types.forEach(out::put);
        out.putEndOfList();
    }

    public static TypeDomainPattern deserialize(final IListInStream in) {
        ImmutableList.Builder<String> types = ImmutableList.builder();
        in.getBeginOfList();
        // Strings are read until the end marker, so an empty list yields a pattern with no types.
        while (!in.isEndOfList()) {
            types.add(in.getString());
        }
        in.getEndOfList();
        return new TypeDomainPattern(types.build());
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof TypeDomainPattern && types.equals(((TypeDomainPattern) o).types);
    }

    @Override
    public int hashCode() {
        return types.hashCode();
    }

    @Override
    public String toString() {
        return "TypeDomainPattern" + types;
    }
}
