/*
 * Describes, as an immutable value object, which kinds of value a typed database field allows and
 * its length and reference limits. The constructor copies kinds into an immutable enum set and
 * refs into an immutable list, so later changes to the caller's collections do not reach it. The
 * two factories cover plain kinds and reference-only domains, both with zero lengths and no
 * varying flags. The is methods answer membership in the kinds set, and equality and hashing cover
 * every field.
 */
package com._1c.dmf.v8.converters.parameters.typedfield;

import com._1c.dmf.model.expressions.RefConstExpression.RefValue;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The domain of a typed database field: the kinds of value it allows (several at once for a
 * composite field), the string and binary length, and the reference tables.
 */
public final class DbFieldDomain {

    /**
     * The declaration order fixes the order in which the kinds set iterates, and so the order
     * toString prints them.
     */
    public enum Kind {
        UNDEFINED, BOOL, NUMERIC, DATE_TIME, STRING, BINARY, VALUE_STORAGE, UUID_VALUE, REF
    }

    private final Set<Kind> kinds;
    private final int stringLength;
    private final boolean stringVarying;
    private final int binaryLength;
    private final boolean binaryVarying;
    private final boolean refAny;
    private final List<Ref> refs;

    /**
     * @param refAny any reference is allowed; refs still lists the tables
     */
    public DbFieldDomain(Set<Kind> kinds, int stringLength, boolean stringVarying, int binaryLength,
                         boolean binaryVarying, boolean refAny, List<Ref> refs) {
        this.kinds = Sets.immutableEnumSet(kinds);
        this.stringLength = stringLength;
        this.stringVarying = stringVarying;
        this.binaryLength = binaryLength;
        this.binaryVarying = binaryVarying;
        this.refAny = refAny;
        this.refs = ImmutableList.copyOf(refs);
    }

    /**
     * A domain of the given kinds, with no lengths and no reference tables.
     */
    public static DbFieldDomain of(Kind kind, Kind... kinds) {
        // EnumSet.of needs at least one kind and drops duplicates, so of(BOOL, BOOL) equals
        // of(BOOL).
        return new DbFieldDomain(EnumSet.of(kind, kinds), 0, false, 0, false, false, ImmutableList.of());
    }

    /**
     * A reference domain of the given tables.
     */
    public static DbFieldDomain refs(Ref... refs) {
        // refAny is false here, so the domain allows only the listed tables; called with no refs
        // it is a REF domain with an empty table list.
        return new DbFieldDomain(EnumSet.of(Kind.REF), 0, false, 0, false, false, ImmutableList.copyOf(refs));
    }

    public boolean isUndefined() {
        return kinds.contains(Kind.UNDEFINED);
    }

    public boolean isBool() {
        return kinds.contains(Kind.BOOL);
    }

    public boolean isNumeric() {
        return kinds.contains(Kind.NUMERIC);
    }

    public boolean isDateTime() {
        return kinds.contains(Kind.DATE_TIME);
    }

    public boolean isString() {
        return kinds.contains(Kind.STRING);
    }

    public boolean isBinary() {
        return kinds.contains(Kind.BINARY);
    }

    public boolean isValueStorage() {
        return kinds.contains(Kind.VALUE_STORAGE);
    }

    public boolean isUuidValue() {
        return kinds.contains(Kind.UUID_VALUE);
    }

    public boolean isRef() {
        return kinds.contains(Kind.REF);
    }

    public boolean isRefAny() {
        // Read from its own flag rather than the kinds set, so it does not imply isRef.
        return refAny;
    }

    public int getStringLength() {
        return stringLength;
    }

    public boolean getStringVarying() {
        return stringVarying;
    }

    public int getBinaryLength() {
        return binaryLength;
    }

    public boolean getBinaryVarying() {
        return binaryVarying;
    }

    public List<Ref> getRefs() {
        return refs;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DbFieldDomain)) {
            return false;
        }
        DbFieldDomain other = (DbFieldDomain) o;
        // refs compare as lists, so the same tables in another order make unequal domains. kinds
        // compare as sets, where order never matters.
        return kinds.equals(other.kinds) && stringLength == other.stringLength && stringVarying == other.stringVarying
            && binaryLength == other.binaryLength && binaryVarying == other.binaryVarying && refAny == other.refAny
            && refs.equals(other.refs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kinds, stringLength, stringVarying, binaryLength, binaryVarying, refAny, refs);
    }

    @Override
    public String toString() {
        // Example: kinds {STRING, REF}, refAny false and one ref T prints "[STRING, REF] [T]".
        // With refAny true the refs are left out even where some are listed.
        return kinds + (refAny ? " any ref" : refs.isEmpty() ? "" : " " + refs);
    }

    /**
     * A reference table, restricted to fixed values where it lists any.
     */
    public static final class Ref {
        private final String refTable;
        private final Set<RefValue> fixedValues;

        public Ref(String refTable, RefValue... fixedValues) {
            this.refTable = refTable;
            // Duplicate fixed values collapse into one, and their order does not affect equality.
            this.fixedValues = ImmutableSet.copyOf(fixedValues);
        }

        public String getRefTable() {
            return refTable;
        }

        public Set<RefValue> getFixedValues() {
            return fixedValues;
        }

        @Override
        public boolean equals(Object o) {
            // Two refs are equal when the table names match and the fixed-value sets hold the same
            // values.
            return o instanceof Ref && refTable.equals(((Ref) o).refTable)
                && fixedValues.equals(((Ref) o).fixedValues);
        }

        @Override
        public int hashCode() {
            return Objects.hash(refTable, fixedValues);
        }

        @Override
        public String toString() {
            // Example: table T with no fixed values prints "T"; with fixed values the set's text
            // follows directly after the name.
            return fixedValues.isEmpty() ? refTable : refTable + fixedValues;
        }
    }
}
