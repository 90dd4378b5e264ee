// Stand-in for DataFixerUpper (com.mojang.serialization): the codecs of strings, booleans, ints and longs.
package com.mojang.serialization;

/**
 * Any other type name takes the long branch; DataFixerUpper also has byte, short, float and double
 * codecs.
 */
final class PrimitiveCodec<A> implements Codec<A> {
    private final String type;

    PrimitiveCodec(String type) { this.type = type; }

    @Override
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return DataResult.success(switch (type) {
            case "String" -> ops.createString((String) input);
            case "Bool" -> ops.createBoolean((Boolean) input);
            case "Int" -> ops.createInt((Integer) input);
            default -> ops.createLong((Long) input);
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return (DataResult<A>) switch (type) {
            case "String" -> ops.getStringValue(input);
            case "Bool" -> ops.getBooleanValue(input);
            case "Int" -> ops.getNumberValue(input).map(Number::intValue);
            default -> ops.getNumberValue(input).map(Number::longValue);
        };
    }

    @Override public String toString() { return type; }
}
