// Small working replacement for Brigadier, written for this project.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Parses one space-free token. */
    T parse(String token) throws CommandSyntaxException;
}
