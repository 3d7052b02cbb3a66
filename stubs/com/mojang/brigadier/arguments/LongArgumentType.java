// Small working replacement for Brigadier, written for this project.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class LongArgumentType implements ArgumentType<Long> {
    private final long min;
    private final long max;

    private LongArgumentType(long min, long max) {
        this.min = min;
        this.max = max;
    }

    public static LongArgumentType longArg(long min) {
        return new LongArgumentType(min, Long.MAX_VALUE);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(String token) throws CommandSyntaxException {
        long value;
        try {
            // A leading '+' passes here; Brigadier's reader takes only digits, '.' and '-', so it
            // rejects such a token.
            value = Long.parseLong(token);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected long, found " + token);
        }
        if (value < min) {
            throw new CommandSyntaxException("Long must not be less than " + min + ", found " + value);
        }
        if (value > max) {
            throw new CommandSyntaxException("Long must not be more than " + max + ", found " + value);
        }
        return value;
    }
}
