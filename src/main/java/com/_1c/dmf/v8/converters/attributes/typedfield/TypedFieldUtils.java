/*
 * Builds constant expressions holding the default value for a database field domain, which the
 * converters use as a replacement value. defaultValue tests the domain kinds in a fixed order. It
 * delegates strings, binaries and value storage to private helpers that size or serialize the
 * constant.
 */
package com._1c.dmf.v8.converters.attributes.typedfield;

import com._1c.dmf.model.expressions.ConstExpression;
import com._1c.dmf.v8.converters.attributes.typedfield.IMessagesList.Messages;
import com._1c.dmf.v8.converters.common.ValueStorageUtils;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.v8.core.streams.api.IListOutStream;
import com._1c.v8.core.streams.text.TextListOutStream;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.io.StringWriter;
import java.math.BigDecimal;

import static com._1c.dmf.model.expressions.Expressions.binaryValue;
import static com._1c.dmf.model.expressions.Expressions.boolValue;
import static com._1c.dmf.model.expressions.Expressions.nullRef;
import static com._1c.dmf.model.expressions.Expressions.numericValue;
import static com._1c.dmf.model.expressions.Expressions.stringValue;
import static com._1c.dmf.model.expressions.Expressions.undefinedValue;
import static com._1c.dmf.model.expressions.Expressions.zeroDate;
import static com._1c.dmf.v8.converters.attributes.Constants.UUID_NULL_AS_BINARY;

/**
 * Набор вспомогательных методов для построения конвертеров.
 */
public final class TypedFieldUtils
{

    private TypedFieldUtils()
    {
    }

    /**
     * Метод, возвращающий значение по-умолчанию для указанного типа данных
     *
     * @param domain домен значение поля
     * @return значение по-умолчанию
     * @throws IllegalArgumentException если передан неподдерживаемый тип данных или ссылочный тип не с одной таблицей ссылок
     */
    public static ConstExpression defaultValue(DbFieldDomain domain)
    {
        // The first matching kind wins, so a domain that reports undefined gets the Undefined
        // value even if later kind checks would also hold.
        if(domain.isUndefined())
        {
            return undefinedValue();

        }
        if(domain.isBool())
        {
            return boolValue(false);
        }
        if(domain.isNumeric())
        {
            return numericValue(BigDecimal.ZERO);
        }
        if(domain.isDateTime())
        {
            return zeroDate();
        }
        if(domain.isString())
        {
            return getStringDefaultValue(domain);
        }
        if(domain.isBinary())
        {
            return getBinaryDefaultValue(domain);
        }
        if(domain.isValueStorage())
        {
            return binaryValue(ValueStorageUtils.toValueStorage(serializedUndefinedValue()));
        }
        if(domain.isUuidValue())
        {
            return binaryValue(UUID_NULL_AS_BINARY);
        }
        if(domain.isRef())
        {
            // A null reference needs a table, so a reference domain with zero or several ref
            // tables is rejected with IllegalArgumentException.
            if(Iterables.size(domain.getRefs()) != 1)
            {
                throw new IllegalArgumentException(Messages.domain_must_have_undefined_type(domain));
            }
            return nullRef(Iterables.get(domain.getRefs(), 0).getRefTable());
        }
        // Reached for any kind not tested above.
        throw new IllegalArgumentException(Messages.cannot_create_default_value_expression(domain));
    }

    private static ConstExpression getStringDefaultValue(DbFieldDomain domain)
    {
        // Fixed-length strings are padded with spaces: length 3 without varying gives three
        // spaces. A varying string or a zero length gives the empty string.
        if(domain.getStringLength() > 0 && !domain.getStringVarying())
        {
            return stringValue(Strings.repeat(" ", domain.getStringLength()));
        }
        else
        {
            return stringValue("");
        }
    }

    private static ConstExpression getBinaryDefaultValue(DbFieldDomain domain)
    {
        // Same rule as for strings: a fixed length of 4 gives four zero bytes, otherwise the
        // result is an empty array.
        if(domain.getBinaryLength() > 0 && !domain.getBinaryVarying())
        {
            return binaryValue(new byte[domain.getBinaryLength()]);
        }
        else
        {
            return binaryValue(new byte[0]);
        }
    }

    /**
     * Produces the text list form of a single Undefined value, which defaultValue wraps with
     * ValueStorageUtils for value-storage fields.
     */
    private static String serializedUndefinedValue()
    {
        StringWriter sw = new StringWriter();
        // try-with-resources closes the list stream; the writer's text is read inside the block.
        try (IListOutStream los = new TextListOutStream(sw)) {
            los.putBeginOfList();
            los.put("U"); // значение Неопределено
            los.putEndOfList();
            return sw.toString();
        }
    }
}
