package com.altero.pugpig.net.userdata;

/**
 * Marks a push provider that can take the user's details. Only with such a provider does
 * AppDelegate add the rules that ask the user for them.
 */
public interface PPUserData {
}
