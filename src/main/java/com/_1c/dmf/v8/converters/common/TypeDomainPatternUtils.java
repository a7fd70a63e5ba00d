/*
 * Converts a TypeDomainPattern to and from bytes by pairing its text list serialization with
 * ValueStorageUtils wrapping.
 */
package com._1c.dmf.v8.converters.common;

import com._1c.v8.core.streams.api.IListInStream;
import com._1c.v8.core.streams.api.IListOutStream;
import com._1c.v8.core.streams.text.TextListInStream;
import com._1c.v8.core.streams.text.TextListOutStream;

import java.io.StringReader;
import java.io.StringWriter;

public class TypeDomainPatternUtils {
    /**
     * Reverses serialize: the bytes are unwrapped to text, then parsed as a text list.
     */
    public static TypeDomainPattern deserialize(final byte[] bytes)
    {
        try (StringReader sr = new StringReader(ValueStorageUtils.fromValueStorage(bytes));
             IListInStream lis = new TextListInStream(sr)) {
            return TypeDomainPattern.deserialize(lis);
        }
    }

    /**
     * Writes the pattern as a text list and wraps the text as value storage.
     */
    public static byte[] serialize(final TypeDomainPattern typeDomainPattern)
    {
        StringWriter sw = new StringWriter();
        try(IListOutStream los = new TextListOutStream(sw)) {
            typeDomainPattern.serialize(los);
            return ValueStorageUtils.toValueStorage(sw.toString());
        }
    }
}
