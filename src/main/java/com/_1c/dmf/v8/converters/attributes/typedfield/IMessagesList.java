/*
 * Holds the typed field helpers' message builders, each formatting the given domain object into an
 * English sentence through String.format.
 */
package com._1c.dmf.v8.converters.attributes.typedfield;

/**
 * Messages of the typed field helpers.
 */
interface IMessagesList
{

    final class Messages
    {

        /**
         * The private constructor keeps this holder from being instantiated.
         */
        private Messages()
        {
        }

        static String domain_must_have_undefined_type(final Object domain)
        {
            return String.format("Domain %s must have exactly one reference table or the undefined type", domain);
        }

        static String cannot_create_default_value_expression(final Object domain)
        {
            return String.format("Cannot create a default value expression for domain %s", domain);
        }
    }
}
